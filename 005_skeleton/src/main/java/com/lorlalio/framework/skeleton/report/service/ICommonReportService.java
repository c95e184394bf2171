/*
 * Contract for running a report query from SQL text, a dataset type and bound parameters,
 * returning rows as JSON objects.
 */
package com.lorlalio.framework.skeleton.report.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface ICommonReportService {

    List<JSONObject> queryReportList(String sqlContent, String datasetType, Map<String, Object> parameterMap);

}
