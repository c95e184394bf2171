/*
 * Service contract for reference lookups that takes loose parameter maps and returns a JSON array
 * of entities or a single audit-info object.
 */
package com.lorlalio.framework.skeleton.refer.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * @Description: 业务参照Service
 */
public interface CommonReferService {

	JSONArray getReferEntity(Map<String, Object> parameterObject);

    JSONObject getAuditInfoEntity(Map<String, Object> parameterObject);
}
