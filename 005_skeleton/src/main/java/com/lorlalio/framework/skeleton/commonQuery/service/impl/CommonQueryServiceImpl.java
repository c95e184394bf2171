/*
 * Runs a caller-supplied select through CommonQueryMapper and wraps its number in a
 * CommonResponse. A blank statement, or any failure of the query, becomes an error response
 * instead of an exception.
 */
package com.lorlalio.framework.skeleton.commonQuery.service.impl;

import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.commonQuery.mapper.CommonQueryMapper;
import com.lorlalio.framework.skeleton.commonQuery.service.ICommonQueryService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonQueryServiceImpl implements ICommonQueryService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private CommonQueryMapper commonQueryMapper;

    /**
     * Runs the select under "sql" and answers the number it gives.
     */
    @Override
    public CommonResponse<Integer> queryNumberBySql(Map<String, String> queryMap) {
        // A map without the "sql" key gives null here, which isBlank treats like an empty
        // statement, so the mapper is never called without text.
        String sql = queryMap.get("sql");
        if (StringUtils.isBlank(sql)) {
            return CommonResponse.error("查询语句不能为空");
        }
        try {
            return CommonResponse.success("查询成功！", commonQueryMapper.queryNumberBySql(sql));
        } catch (Exception e) {
            // Every exception from the mapper is logged with its message only and answered with
            // the same error text. A bad statement and a result that isn't an Integer therefore
            // look alike to the caller.
            logger.error("查询数字失败：{}", e.getMessage());
            return CommonResponse.error("查询结果不是数字");
        }
    }
}
