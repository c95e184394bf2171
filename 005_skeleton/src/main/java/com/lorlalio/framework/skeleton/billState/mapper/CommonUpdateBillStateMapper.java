/*
 * Declares the MyBatis mapper operations for bill state, bill detail and count queries, table
 * column lookup, and reading or updating quote relations. Methods with several arguments name each
 * one with @Param, and those names are the keys the SQL statements bind to. Single-object methods
 * such as updateBillState bind to the properties of their parameter object instead.
 */
package com.lorlalio.framework.skeleton.billState.mapper;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.billState.param.QueryBillDetailParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateBillStateParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateQuoteParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CommonUpdateBillStateMapper {

    //更新单据状态
    public void updateBillState(UpdateBillStateParam param);

    //查询单据当前状态
    public String queryBillState(UpdateBillStateParam param);

    //查询单据状态
    public JSONObject queryBillDetail(@Param("tableName") String tableName,@Param("parameter") String parameter,@Param("billId") String billId);

    //获取单据详情
    public JSONObject queryDeodocDetail(@Param("billId") String billId,@Param("tenantId") Long tenantId);

    //查询引用关系
    public String queryQuoteById(@Param("billId") String billId, @Param("tableName") String tableName, @Param("column") String column, @Param("tenantId") Long tenantId, @Param("billIds") List<String> billIds);

    /**
     * 查询表字段
     * @param tableName
     * @param databaseType
     * @return
     */
    List<String> queryTableAttrList(@Param("tableName")  String tableName, @Param("dbType") String databaseType);
    //查询单据数量
    public Long queryBillCount(QueryBillDetailParam queryBillDetailParam);

    //更新引用关系id
    public void updateQuoteData(UpdateQuoteParam param);

    /**
     * Batch form of queryQuoteById: it takes the whole id list in one call and returns a list with
     * one string per row read, where queryQuoteById returns a single value.
     */
    List<String> queryQuoteBatch(@Param("billIds") List<String> billIds, @Param("tableName") String tableName, @Param("column") String column, @Param("tenantId") Long tenantId);
}
