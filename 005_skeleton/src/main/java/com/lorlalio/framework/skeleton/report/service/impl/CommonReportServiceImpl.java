/*
 * Runs a report query by storing the SQL text in the parameter map under "sqlContent" and passing
 * that map to the mapper. For dataset type "2" only the first returned row is kept.
 */
package com.lorlalio.framework.skeleton.report.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.report.mapper.CommonReportMapper;
import com.lorlalio.framework.skeleton.report.service.ICommonReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonReportServiceImpl implements ICommonReportService {

    @Autowired
    private CommonReportMapper commonReportMapper;

    @Override
    public List<JSONObject> queryReportList(String sqlContent, String datasetType, Map<String, Object> params) {
        // A null map is replaced so the put below cannot fail; a map passed in by the caller is
        // changed in place and keeps the added key.
        if (params == null) {
            params = new HashMap<>();
        }

        params.put("sqlContent", sqlContent);

        List<JSONObject> resultList = commonReportMapper.queryReportList(params);
        // Type "2" trims the result to at most one row: three returned rows yield a list holding
        // only the first, and an empty or null result yields an empty list.
        if ("2".equals(datasetType)) {
            List<JSONObject> childDatasets = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(resultList)) {
                JSONObject resultObject = resultList.get(0);

                childDatasets.add(resultObject);
            }
            return childDatasets;
        }

        return resultList;
    }

}
