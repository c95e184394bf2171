/*
 * Exposes POST endpoints under /commonQuery/ for generic lookups: reading given columns from a
 * named table in a named database, reporting whether extended-field mode is on, and getting a
 * number from a SQL query. When http.valid.mode is enabled, the first two endpoints check the
 * request key through DataTransferEncrypt before doing anything else. queryNumberBySql passes its
 * map straight to ICommonQueryService.
 */
package com.lorlalio.framework.skeleton.commonQuery.controller;

import com.alibaba.fastjson.JSONArray;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.commonQuery.service.ICommonQueryService;
import com.lorlalio.framework.skeleton.fields.service.ICommenQueryFieldsService;
import com.lorlalio.framework.skeleton.util.DataTransferEncrypt;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/commonQuery/")
public class CommonQueryController {

    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ICommenQueryFieldsService commenQueryFieldsService;

    @Autowired
    private ICommonQueryService commonQueryService;

    /**
     * Defaults to false when extend.field.mode is not configured; this class only reports it back
     * through extFieldsModeOpen.
     */
    @Value("${extend.field.mode:false}")
    private Boolean extFieldsMode;

    /**
     * When true, the first two endpoints return a permission error whenever
     * DataTransferEncrypt.validKey() returns false; the default of false turns the check off.
     */
    @Value("${http.valid.mode:false}")
    private Boolean httpValidMode;


    @PostMapping("queryBillInfoByProperty")
    @ResponseBody
    public CommonResponse<JSONArray> queryBillInfoByProperty(HttpServletRequest request, @RequestBody Map<String, String> queryMap) {
        // The key check runs before input validation, so a caller without permission gets the
        // permission error even when the body is incomplete.
        if (httpValidMode) {
            Boolean isValid = DataTransferEncrypt.validKey();
            if (!isValid) {
                logger.error("您没有请求该接口的权限!");
                return CommonResponse.error("您没有请求该接口的权限!");
            }
        }
        //判断入参是否为空
        if (StringUtils.isBlank(queryMap.get("databaseName"))) {
            // isBlank treats a missing key (null) and an empty or whitespace-only value alike. The
            // four required keys are checked in order, and the first blank one returns its own
            // error.
            logger.error("业务数据库名不能为空！");
            return CommonResponse.error("业务数据库名称不能为空");
        }

        if (StringUtils.isBlank(queryMap.get("tableName"))) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }

        if (StringUtils.isBlank(queryMap.get("columns"))) {
            logger.error("查询字段不能为空！");
            return CommonResponse.error("查询字段不能为空");
        }

        if (StringUtils.isBlank(queryMap.get("parameter"))) {
            logger.error("查询条件不能为空！");
            return CommonResponse.error("查询条件不能为空");
        }

        // All four values go to ICommenQueryFieldsService as received, without trimming or
        // parsing.
        JSONArray result = commenQueryFieldsService.queryBillInfoByProperty(queryMap.get("databaseName"), queryMap.get("tableName"), queryMap.get("columns"), queryMap.get("parameter"));
        return CommonResponse.success("查询成功！", result);
    }

    /**
     * 校验扩展字段模式是否开启
     *
     * @return
     */
    @PostMapping("extFieldsModeOpen")
    @ResponseBody
    public CommonResponse<Boolean> extFieldsModeOpen(@RequestBody Map<String, String> queryMap) {
        if (httpValidMode) {
            Boolean isValid = DataTransferEncrypt.validKey();
            if (!isValid) {
                logger.error("您没有请求该接口的权限!");
                return CommonResponse.error("您没有请求该接口的权限!");
            }
        }
        // Returns the configured flag as data; the request body is required but none of its keys
        // are read.
        return CommonResponse.success("查询成功！", extFieldsMode);
    }

    @PostMapping("queryNumberBySql")
    @ResponseBody
    public CommonResponse<Integer> queryNumberBySql(@RequestBody Map<String, String> queryMap) {
        // Returns the service's response unchanged, so the service decides both the error cases
        // and the messages.
        return commonQueryService.queryNumberBySql(queryMap);
    }

}
