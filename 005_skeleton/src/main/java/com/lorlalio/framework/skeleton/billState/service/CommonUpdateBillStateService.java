/*
 * Sets out the service contract for changing bill state, reading bill detail and counts, and
 * looking up or updating quote relations, with results wrapped in CommonResponse, returned as raw
 * JSON or returned as plain values.
 */
package com.lorlalio.framework.skeleton.billState.service;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.billState.param.QueryBillDetailParam;
import com.lorlalio.framework.skeleton.billState.param.QueryQuoteParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateBillStateParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateQuoteParam;

import java.util.Map;

/**
 * updateQuoteData takes only a bill id and type code, while doUpdateQuoteData takes a prepared
 * UpdateQuoteParam; queryQuoteBatch returns a Map where queryQuoteById returns a single String.
 */
public interface CommonUpdateBillStateService {

    //更新单据状态
    public CommonResponse<String> updateBillState(UpdateBillStateParam param);
    //查询单据详情
    public JSONObject queryBillDetail(QueryBillDetailParam queryBillDetailParam);
    //查询单据的数量
    public Long queryBillCount(QueryBillDetailParam queryBillDetailParam);

    //查询引用关系
    public String queryQuoteById(QueryQuoteParam queryQuoteParam);

    //更新引用关系id：标记单据待同步
    public void updateQuoteData(Long billId, String billTypeCode);

    //更新引用关系
    public void doUpdateQuoteData(UpdateQuoteParam params);

    //批量查询引用关系
    public Map<String, String> queryQuoteBatch(QueryQuoteParam queryQuoteParam);
}
