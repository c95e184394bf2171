/*
 * Exposes HTTP endpoints under commonFields that check request input and hand it to
 * ICommenQueryFieldsService: column metadata by table, running a raw select, a cost-data lookup
 * and an update of a bill's proportion flag. Each endpoint rejects blank required input before any
 * service call, returning CommonResponse.error, while queryDataList throws BusinessException when
 * the SQL fails its keyword or select checks. Service results are wrapped in
 * CommonResponse.success.
 */
package com.lorlalio.framework.skeleton.fields.controller;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.fields.controller.param.CostParameter;
import com.lorlalio.framework.skeleton.fields.service.ICommenQueryFieldsService;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description: 常用字段Controller
 */
@Controller
@RequestMapping(value = "commonFields")
public class CommenQueryFieldsController {

    private static final Logger logger = LoggerFactory
            .getLogger(CommenQueryFieldsController.class);

    /**
     * The pattern is matched against the lowercased SQL, so upper- and mixed-case keywords are
     * caught as well.
     */
    private static final Pattern WRITE_KEYWORD = Pattern.compile("\\b(drop|insert|delete|update)\\b");

    @Autowired
    private ICommenQueryFieldsService commenQueryFieldsService;

    @RequestMapping(value = "queryFieldsByTableName", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<List<MdAttributeVO>> queryFieldsByTableName(@RequestParam String tableName,
                                                                      @RequestParam String databaseName) {
        // Only tableName is checked here; a blank databaseName is passed to the service unchanged.
        if (StringUtils.isBlank(tableName)) {
            logger.error("数据库表不能为空！");
            return CommonResponse.error("数据库表不能为空");
        }
        List<MdAttributeVO> result = commenQueryFieldsService.queryFieldsByTableName(tableName, databaseName);
        return CommonResponse.success(result);
    }

    @PostMapping("queryDataList")
    @ResponseBody
    public CommonResponse<List<JSONObject>> queryDataList(@RequestBody String selectSql){
        // The raw request body is the SQL text itself, not JSON; a blank body gets an error
        // response rather than an exception.
        if (StringUtils.isBlank(selectSql)) {
            return CommonResponse.error("查询语句不能为空!");
        }
        // The keywords count as whole words only, so a column such as update_time passes.
        if(selectSql.toLowerCase().indexOf(";") >= 0
                || WRITE_KEYWORD.matcher(selectSql.toLowerCase()).find()){
            // Any semicolon rejects the text, e.g. "select 1; select 2", so only one statement
            // reaches the mapper; unlike the blank check, this path throws instead of returning an
            // error response.
            throw new BusinessException("执行sql中不允许含有drop、insert、update、delete关键字。");
        }
        // Only a query runs here: any other statement would change the database, and MyBatis
        // never finishes reading its missing result set.
        if(!selectSql.trim().toLowerCase().startsWith("select")){
            // trim() lets leading spaces or newlines come before the keyword, but text that opens
            // with a comment, a parenthesis or "with" is rejected.
            throw new BusinessException("只允许执行select查询语句。");
        }

        List<JSONObject> result = commenQueryFieldsService.queryDataList(selectSql);

        return CommonResponse.success(result);
    }

    @RequestMapping(value = "queryCostDatas", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<List<Map<String, Object>>> queryCostDatas(@RequestBody CostParameter costParameter) {
        // The checks run in order and the first blank field decides the message, so a request
        // missing both parameter and condition reports only the parameter.
        if (StringUtils.isBlank(costParameter.getParameter())) {
            return CommonResponse.error("参数不能为空");
        }

        if (StringUtils.isBlank(costParameter.getTableName())) {
            return CommonResponse.error("表名不能为空");
        }

        if (StringUtils.isBlank(costParameter.getCondition())) {
            return CommonResponse.error("条件不能为空");
        }
        List<Map<String, Object>> result = commenQueryFieldsService.queryCostDatas(costParameter);
        return CommonResponse.success(result);
    }

    @RequestMapping(value = "updateProportionFlag", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> updateProportionFlag(@RequestBody JSONObject jsonObject) {
        // fastjson's getString gives null for an absent key, which isBlank treats as blank, so a
        // missing value and an empty one get the same error.
        if (StringUtils.isBlank(jsonObject.getString("billId"))) {
            return CommonResponse.error("单据Id不能为空");
        }
        if (StringUtils.isBlank(jsonObject.getString("tableName"))) {
            return CommonResponse.error("表名不能为空");
        }
        if (StringUtils.isBlank(jsonObject.getString("proportionFlag"))) {
            return CommonResponse.error("分摊状态不能为空");
        }
        // The whole JSON object goes to updateProportionFlagDb rather than the field-by-field
        // updateProportionFlag, so the service reads the three keys itself; success carries no
        // body and is returned only when the call does not throw.
        commenQueryFieldsService.updateProportionFlagDb(jsonObject);
        return CommonResponse.success();
    }
}
