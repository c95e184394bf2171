/*
 * Forwards column-metadata and row lookups to CommenQueryFieldsMapper, a few methods reshaping
 * their arguments first. Table, column and condition texts pass through as plain strings, so what
 * reaches the database is decided by the mapper's statements. The configured database type is
 * added only to the column-metadata lookup. The proportion-flag path runs from
 * updateProportionFlagDb, which unpacks a JSON object, into updateProportionFlag.
 */
package com.lorlalio.framework.skeleton.fields.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.framework.skeleton.fields.controller.param.CostParameter;
import com.lorlalio.framework.skeleton.fields.mapper.CommenQueryFieldsMapper;
import com.lorlalio.framework.skeleton.fields.service.ICommenQueryFieldsService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CommenQueryFieldsServiceImpl implements ICommenQueryFieldsService {

    @Autowired
    private CommenQueryFieldsMapper commenQueryFieldsMapper;

    /**
     * Defaults to mysql when database.dbtype is absent; it is passed only to the mapper's field
     * lookup.
     */
    @Value("${database.dbtype:mysql}")
    private String dbType;

    @Override
    public List<MdAttributeVO> queryFieldsByTableName(String tableName, String databaseName) {
        return commenQueryFieldsMapper.queryFieldsByTableName(tableName, databaseName, dbType);
    }

    /**
     * The first row of the table billInfo that meets the condition billInfoDetail; null when none.
     */
    @Override
    public JSONObject queryBillDetail(String billInfo, String billInfoDetail) {
        // The database name is left null and every column is requested; an empty result gives null
        // rather than an exception.
        JSONArray rows = commenQueryFieldsMapper.queryBillInfoByProperty(null, billInfo, "*", billInfoDetail);
        return rows.isEmpty() ? null : rows.getJSONObject(0);
    }

    @Override
    public JSONArray queryBillInfoByProperty(String databaseName, String tableName, String columns, String parameter) {
        return commenQueryFieldsMapper.queryBillInfoByProperty(databaseName, tableName, columns, parameter);
    }

    /**
     * The columns billInfoTypeDetail of the rows of the table billInfoType that meet the condition
     * parameterTmp.
     */
    @Override
    public List<Map<String, Object>> queryBillList(String billInfoType, String billInfoTypeDetail, String parameterTmp) {
        // The mapper takes columns first, then table, then condition, so this method's first two
        // arguments are swapped when passed on.
        return commenQueryFieldsMapper.queryCostDatas(billInfoTypeDetail, billInfoType, parameterTmp);
    }

    @Override
    public List<Map<String, Object>> queryCostDatas(CostParameter costParameter) {
        // Same mapper call as queryBillList; the parameter field carries the column list.
        return commenQueryFieldsMapper.queryCostDatas(costParameter.getParameter(), costParameter.getTableName(), costParameter.getCondition());
    }

    @Override
    public boolean updateProportionFlag(String billId, String tableName, String proportionFlag) {
        commenQueryFieldsMapper.updateProportionFlag(billId, tableName, proportionFlag);
        // The mapper's outcome is not consulted, so this answers true even when no row had the
        // given billId.
        return true;
    }

    @Override
    public void updateProportionFlagDb(JSONObject jsonObject) {
        // Absent keys reach updateProportionFlag as null arguments, since fastjson's getString
        // returns null for a missing key.
        updateProportionFlag(jsonObject.getString("billId"), jsonObject.getString("tableName"), jsonObject.getString("proportionFlag"));
    }

    @Override
    public List<JSONObject> queryDataList(String selectSql) {
        return commenQueryFieldsMapper.queryDataList(selectSql);
    }
}
