/*
 * Declares the single operation that builds a bill's detail JSON from the query parameters.
 */
package com.lorlalio.framework.skeleton.zatop.service;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.zatop.param.QueryZatopBillParam;

/**
 * 查询单据详情接口
 */
public interface ICommonZatopService {

    JSONObject queryBillDetail(QueryZatopBillParam queryBillDetailParam);
}
