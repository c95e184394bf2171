/*
 * Declares tenant bill statistics: totals for each tenant and one tenant's count within a time
 * window.
 */
package com.lorlalio.framework.skeleton.billTenant.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface IBillTenantService {

    List<JSONObject> queryTenantTotalBill(String isContainDestroy);

    int queryTenantTodayBill(String tenantId, String isContainDestroy, String beginTime, String endTime);
}
