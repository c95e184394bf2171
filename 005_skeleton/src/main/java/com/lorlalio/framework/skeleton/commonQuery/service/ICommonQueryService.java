package com.lorlalio.framework.skeleton.commonQuery.service;

import com.lorlalio.framework.core.response.CommonResponse;

import java.util.Map;

public interface ICommonQueryService {

    /**
     * 查询   sql 一个int值 id 使用select  id出来修饰成number  无需其他字段 否则   结果   select 1 from dual
     * @param queryMap
     * @return
     */
    CommonResponse<Integer> queryNumberBySql(Map<String, String> queryMap);
}
