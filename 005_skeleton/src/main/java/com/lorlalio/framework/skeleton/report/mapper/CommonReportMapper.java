/*
 * MyBatis mapper that runs a report query from a parameter map and returns each row as a JSON
 * object.
 */
package com.lorlalio.framework.skeleton.report.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CommonReportMapper {
    List<JSONObject> queryReportList(Map<String, Object> params);

}
