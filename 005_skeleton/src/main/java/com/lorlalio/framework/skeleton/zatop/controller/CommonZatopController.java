/*
 * Handles the POST endpoint commonZatop/queryZatopBillDetail. It validates the request body and
 * hands it to ICommonZatopService.queryBillDetail, whose JSON result is returned wrapped in a
 * success CommonResponse. Validation failures are logged and returned as error responses.
 */
package com.lorlalio.framework.skeleton.zatop.controller;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.zatop.param.QueryZatopBillParam;
import com.lorlalio.framework.skeleton.zatop.service.ICommonZatopService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("commonZatop")
public class CommonZatopController {

    private static final Logger logger = LoggerFactory.getLogger(CommonZatopController.class);

    @Autowired
    private ICommonZatopService commonZatopService;

    @RequestMapping(value = "queryZatopBillDetail", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<JSONObject>  queryZatopBillDetail(@RequestBody QueryZatopBillParam queryBillDetailParam){

        // isBlank treats null, empty and whitespace-only values alike. Each check returns early,
        // so the service is never called without both a bill id and a table name.
        if (StringUtils.isBlank(queryBillDetailParam.getBillId())) {
            logger.error("单据ID不能为空！");
            return CommonResponse.error("单据ID不能为空");
        }

        if (StringUtils.isBlank(queryBillDetailParam.getTableName())) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }

        // The metadata id and the other parameters are passed on unchecked.
        JSONObject jsonObject = commonZatopService.queryBillDetail(queryBillDetailParam);

        return CommonResponse.success(jsonObject);
    }
}
