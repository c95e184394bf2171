/*
 * Serves bill-state and reference operations on whatever table a request names. Every table and
 * column name taken from a request passes checkName before any mapper call. Reference queries take
 * the tenant from InvocationInfoProxy. queryBillDetail builds its select list by combining the
 * table's actual columns with the metadata service's attribute list.
 */
package com.lorlalio.framework.skeleton.billState.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.api.IMdAttributeApi;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.billState.mapper.CommonUpdateBillStateMapper;
import com.lorlalio.framework.skeleton.billState.param.QueryBillDetailParam;
import com.lorlalio.framework.skeleton.billState.param.QueryQuoteParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateBillStateParam;
import com.lorlalio.framework.skeleton.billState.param.UpdateQuoteParam;
import com.lorlalio.framework.skeleton.billState.service.CommonUpdateBillStateService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CommonUpdateBillStateServiceImpl implements CommonUpdateBillStateService {

    /**
     * A table or column name: letters, digits and underscores, optionally behind a database name.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Autowired
    private CommonUpdateBillStateMapper mapper;

    @Autowired
    private IMdAttributeApi mdAttributeApi;

    /**
     * Defaults to mysql and is handed to queryTableAttrList, which reads the table's columns for
     * that database type.
     */
    @Value("${database.dbtype:mysql}")
    private String dbType;

    /**
     * Names are substituted into the SQL, so only plain names pass.
     */
    static String checkName(String name) {
        // A null name is rejected like a malformed one. Returning the name lets callers run the
        // check inline as an argument.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new BusinessException("非法的表名或列名：" + name);
        }
        return name;
    }

    @Override
    public CommonResponse<String> updateBillState(UpdateBillStateParam param) {
        checkName(param.getTableName());
        // A bill that cannot be found gives an error response, and no update runs.
        if (mapper.queryBillState(param) == null) {
            return CommonResponse.error("单据不存在");
        }
        mapper.updateBillState(param);
        return CommonResponse.success("更新成功", null);
    }

    /**
     * The bill's row, each column named by its metadata attribute.
     */
    @Override
    public JSONObject queryBillDetail(QueryBillDetailParam queryBillDetailParam) {
        String tableName = checkName(queryBillDetailParam.getTableName());
        List<String> columns = mapper.queryTableAttrList(tableName, dbType);
        // metadataId must be a decimal number; otherwise, including null, Long.valueOf throws
        // NumberFormatException. A failed response is rethrown as a BusinessException carrying its
        // message.
        CommonResponse<List<MdAttributeVO>> attributes = mdAttributeApi.queryMainAttributeList(Long.valueOf(queryBillDetailParam.getMetadataId()));
        if (!attributes.isSuccess()) {
            throw new BusinessException(attributes.getMsg());
        }
        StringBuilder parameter = new StringBuilder();
        for (MdAttributeVO attribute : attributes.getData()) {
            // Attributes whose column the table lacks are skipped. Each kept attribute adds a
            // back-quoted column aliased by the attribute name, giving for example `bill_no` as
            // `billNo`,`state` as `state`.
            if (columns.contains(attribute.getColumnName())) {
                parameter.append(parameter.length() > 0 ? "," : "").append("`").append(attribute.getColumnName())
                        .append("` as `").append(attribute.getAttributeName()).append("`");
            }
        }
        if (parameter.length() == 0) {
            // Returns null, not an empty object, when no attribute matches a column, and no query
            // is run.
            return null;
        }
        return mapper.queryBillDetail(tableName, parameter.toString(), queryBillDetailParam.getBillId());
    }

    @Override
    public Long queryBillCount(QueryBillDetailParam queryBillDetailParam) {
        // Only the table name is checked here.
        checkName(queryBillDetailParam.getTableName());
        return mapper.queryBillCount(queryBillDetailParam);
    }

    @Override
    public String queryQuoteById(QueryQuoteParam queryQuoteParam) {
        // Both names are checked before the call, and the current tenant is passed along with
        // them.
        return mapper.queryQuoteById(queryQuoteParam.getBillId(), checkName(queryQuoteParam.getTableName()),
                checkName(queryQuoteParam.getColumn()), InvocationInfoProxy.getTenantid(), null);
    }

    /**
     * The bill billId of the bill type (its table) billTypeCode is marked for synchronising again
     * (sync_es_flag = 0), so that the changed quotes reach the search index.
     */
    @Override
    public void updateQuoteData(Long billId, String billTypeCode) {
        // billTypeCode is used as the table name, so it must pass the same name check in
        // doUpdateQuoteData.
        UpdateQuoteParam param = new UpdateQuoteParam();
        param.setTableName(billTypeCode);
        param.setColumn("sync_es_flag");
        param.setColumnValue("0");
        param.setBillId(billId);
        doUpdateQuoteData(param);
    }

    @Override
    public void doUpdateQuoteData(UpdateQuoteParam params) {
        // Both names are checked before the mapper runs the update.
        checkName(params.getTableName());
        checkName(params.getColumn());
        mapper.updateQuoteData(params);
    }

    /**
     * How many live rows refer to each given bill, "0" for none.
     */
    @Override
    public Map<String, String> queryQuoteBatch(QueryQuoteParam queryQuoteParam) {
        List<String> referred = mapper.queryQuoteBatch(queryQuoteParam.getBillIds(), checkName(queryQuoteParam.getTableName()),
                checkName(queryQuoteParam.getColumn()), InvocationInfoProxy.getTenantid());
        // The mapper returns one bill ID per referring row, and grouping counts them, so [a, a, c]
        // gives a=2 and c=1.
        Map<String, Long> counts = referred.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        Map<String, String> countMap = new LinkedHashMap<>();
        // Walks the request's IDs so the result keeps their order and lists unreferenced IDs as
        // "0". For IDs [a, b] the answer is {a="2", b="0"}, and a repeated ID appears only once.
        for (String billId : queryQuoteParam.getBillIds()) {
            countMap.put(billId, String.valueOf(counts.getOrDefault(billId, 0L)));
        }
        return countMap;
    }
}
