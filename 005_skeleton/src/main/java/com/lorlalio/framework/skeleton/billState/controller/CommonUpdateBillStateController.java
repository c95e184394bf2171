/*
 * Exposes the commonstate endpoints for changing a bill's state, reading a bill's detail or count,
 * and reading or updating quote data on business tables. Each handler checks its required fields
 * in a fixed order, logs and returns an error for the first one missing, and otherwise passes the
 * whole parameter object to CommonUpdateBillStateService. The controller keeps no state of its
 * own, and query results are wrapped in a success response.
 */
package com.lorlalio.framework.skeleton.billState.controller;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.billState.param.QueryBillDetailParam;
import com.lorlalio.framework.skeleton.billState.param.QueryQuoteParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateBillStateParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateQuoteParam;
import com.lorlalio.framework.skeleton.billState.service.CommonUpdateBillStateService;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("commonstate")
public class CommonUpdateBillStateController {

    private static final Logger logger = LoggerFactory.getLogger(CommonUpdateBillStateController.class);

    @Autowired
    private CommonUpdateBillStateService commonUpdateBillStateService;

    /**
     * 更新单据状态
     *
     * @param updateBillStateParam
     * @return
     */
    @RequestMapping(value = "updateBillState", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> updateBillState(@RequestBody UpdateBillStateParam updateBillStateParam) {
        // The Long is unboxed against the literal, so both a missing id and an id of 0 are
        // rejected before the table name is checked.
        if (updateBillStateParam.getBillId() == null || updateBillStateParam.getBillId() == 0l) {
            logger.error("单据id不能为空");
            return CommonResponse.error("单据id不能为空");
        }
        // isBlank treats null, empty and whitespace-only values alike, so a name of " " is
        // rejected too.
        if (StringUtils.isBlank(updateBillStateParam.getTableName())) {
            logger.error("业务表名称为空");
            return CommonResponse.error("业务表名称不能为空");
        }
        if (updateBillStateParam.getBillState() == null) {
            logger.error("单据状态不能为空");
            return CommonResponse.error("单据状态不能为空");
        }
        // The service's response is returned as is, including any error it reports.
        return commonUpdateBillStateService.updateBillState(updateBillStateParam);
    }

    /**
     * 查询单据详情
     *
     * @param queryBillDetailParam
     * @return
     */
    @RequestMapping(value = "queryBillDetail", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<JSONObject> queryBillDetail(@RequestBody QueryBillDetailParam queryBillDetailParam) {
        // Checks run in order id, table name, metadata id, so a request missing both id and table
        // name reports only the id.
        if (StringUtils.isBlank(queryBillDetailParam.getBillId())) {
            logger.error("单据ID不能为空！");
            return CommonResponse.error("单据ID不能为空");
        }
        if (StringUtils.isBlank(queryBillDetailParam.getTableName())) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }
        if (StringUtils.isBlank(queryBillDetailParam.getMetadataId())) {
            logger.error("单据元数据ID不能为空！");
            return CommonResponse.error("单据元数据ID不能为空");
        }
        // Whatever the service returns, null included, is wrapped as success.
        JSONObject jsonObject = commonUpdateBillStateService.queryBillDetail(queryBillDetailParam);
        return CommonResponse.success(jsonObject);
    }

    /**
     * 查询业务表单据数量
     *
     * @param queryBillDetailParam
     * @return
     */
    @RequestMapping(value = "queryBillCount", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<Long> queryBillCount(@RequestBody QueryBillDetailParam queryBillDetailParam) {
        // Only the table name is required for a count; bill id and metadata id may be blank here.
        if (StringUtils.isBlank(queryBillDetailParam.getTableName())) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }
        Long dataCount = commonUpdateBillStateService.queryBillCount(queryBillDetailParam);
        return CommonResponse.success(dataCount);
    }

    @RequestMapping(value = "queryQuoteById", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> queryQuoteById(@RequestBody QueryQuoteParam queryQuoteParam) {
        // Bill id, table name and column are all required; the service's string result is returned
        // under a fixed success message.
        if (StringUtils.isBlank(queryQuoteParam.getBillId())) {
            logger.error("单据ID不能为空！");
            return CommonResponse.error("单据ID不能为空");
        }
        if (StringUtils.isBlank(queryQuoteParam.getTableName())) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }
        if (StringUtils.isBlank(queryQuoteParam.getColumn())) {
            logger.error("列名不能为空！");
            return CommonResponse.error("列名不能为空");
        }
        String count = commonUpdateBillStateService.queryQuoteById(queryQuoteParam);
        return CommonResponse.success("查询成功", count);
    }

    @RequestMapping(value = "queryQuoteBatch", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<Map<String, String>> queryQuoteBatch(@RequestBody QueryQuoteParam queryQuoteParam) {
        // CollectionUtils.isEmpty rejects both a null and an empty id list; the single billId
        // field is not checked here.
        if (CollectionUtils.isEmpty(queryQuoteParam.getBillIds())) {
            logger.error("单据ID列表不能为空！");
            return CommonResponse.error("单据ID不能为空");
        }
        if (StringUtils.isBlank(queryQuoteParam.getTableName())) {
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }
        if (StringUtils.isBlank(queryQuoteParam.getColumn())) {
            logger.error("列名不能为空！");
            return CommonResponse.error("列名不能为空");
        }
        Map<String, String> countMap = commonUpdateBillStateService.queryQuoteBatch(queryQuoteParam);

        return CommonResponse.success("查询成功", countMap);
    }

    /**
     * 根据单据id和单据类型编码更新引用数据
     */
    @RequestMapping(value = "updateQuoteData", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> doUpdateQuoteData(@RequestParam Long billId,@RequestParam String billTypeCode) {
        // Both query parameters are required by default, so Spring rejects a request missing
        // either before this runs, but an empty billTypeCode still reaches the service; success is
        // reported whenever the call returns without throwing.
        commonUpdateBillStateService.updateQuoteData(billId,billTypeCode);
        return CommonResponse.success("修改成功");
    }
    /**
     * Body-based overload on a separate path: column, table name and column value must be
     * non-blank, in that order, and the service result is not inspected.
     */
    @RequestMapping(value = "doUpdateQuoteData", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> doUpdateQuoteData(@RequestBody UpdateQuoteParam updateQuoteParam) {
        if(StringUtils.isBlank(updateQuoteParam.getColumn())){
            logger.error("列名不能为空！");
            return CommonResponse.error("列名不能为空");
        }
        if(StringUtils.isBlank(updateQuoteParam.getTableName())){
            logger.error("业务表名不能为空！");
            return CommonResponse.error("业务表名称不能为空");
        }
        if(StringUtils.isBlank(updateQuoteParam.getColumnValue())){
            logger.error("列值不能为空！");
            return CommonResponse.error("列值不能为空");
        }
        commonUpdateBillStateService.doUpdateQuoteData(updateQuoteParam);
        return CommonResponse.success("修改成功");
    }
}
