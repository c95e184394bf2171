/*
 * Service contract behind CommenQueryFieldsController, which calls queryFieldsByTableName,
 * queryDataList, queryCostDatas and updateProportionFlagDb; the other methods are not called from
 * that controller.
 */
package com.lorlalio.framework.skeleton.fields.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.framework.skeleton.fields.controller.param.CostParameter;

import java.util.List;
import java.util.Map;

/**
 * @Description: 常用字段Service
 */
public interface ICommenQueryFieldsService {

    List<MdAttributeVO> queryFieldsByTableName(String tableName, String databaseName);

    JSONObject queryBillDetail(String billInfo, String billInfoDetail);

    JSONArray queryBillInfoByProperty(String databaseName, String tableName, String columns, String parameter);

    List<Map<String,Object>> queryBillList(String billInfoType,String billInfoTypeDetail,String parameterTmp);

    List<Map<String,Object>> queryCostDatas(CostParameter costParameter);

    /**
     * Takes the three values separately and returns a boolean, unlike updateProportionFlagDb,
     * which receives them packed in one JSON object.
     */
    boolean updateProportionFlag(String billId, String tableName, String proportionFlag);

    void updateProportionFlagDb(JSONObject jsonObject);

    List<JSONObject> queryDataList(String selectSql);
}
