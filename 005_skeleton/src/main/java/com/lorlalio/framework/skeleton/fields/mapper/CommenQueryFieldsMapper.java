/*
 * MyBatis mapper for the common-fields service: column metadata per table, bill lookups by
 * property, cost data, the proportion-flag update and free-form select execution. The SQL lives
 * outside this interface and is bound through the @Param names, so a renamed parameter must be
 * renamed in the statement too.
 */
package com.lorlalio.framework.skeleton.fields.mapper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * @Description: 常用字段Mapper
 */
@Mapper
public interface CommenQueryFieldsMapper {

    /**
     * Takes dbType in addition to the two names the controller receives, so the service must
     * supply it.
     */
    List<MdAttributeVO> queryFieldsByTableName(@Param("tableName") String tableName,
                                               @Param("databaseName") String databaseName,
                                               @Param("dbType") String dbType);

    JSONArray queryBillInfoByProperty(@Param("databaseName") String databaseName,
                                      @Param("tableName") String tableName,
                                      @Param("columns") String columns,
                                      @Param("parameter") String parameter);

    List<Map<String,Object>> queryCostDatas(@Param("parameter") String parameter,
                                            @Param("tableName") String tableName,
                                            @Param("condition") String condition);

    void updateProportionFlag(@Param("billId") String billId,
                              @Param("tableName") String tableName,
                              @Param("proportionFlag") String proportionFlag);

    /**
     * Receives the SQL text after the controller's checks; each result row comes back as a
     * JSONObject.
     */
    List<JSONObject> queryDataList(@Param("selectSql") String selectSql);

}
