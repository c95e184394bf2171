package com.lorlalio.framework.skeleton.billState.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.billState.param.CommonBusinessParam;

import java.util.Map;

public interface ICommonBusinessService {

    /**
     * 【需要子类重写】获取当前单据流程的审批人，并加入到 bpmReqVO 的 variable 参数中，从而传递给 Flowable 审批流程
     * @param billId
     * @param billTypeCode
     * @return
     */
    default CommonResponse<JSONObject> getBpmVariable(Long billId,String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据提交前处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> beforeSubmitProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据提交后处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> afterSubmitProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据审批拒绝前处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> beforeHasBpmBack(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据审批拒绝后处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> afterHasBpmBack(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /************************审批流Flowble新增 start*********************************************************************/
    /**
     * 【可以重写】审批前处理
     * @param billId                        单据id
     * @param state                         流程提交状态
     * @param billTypeCode                  单据编码
     * @return
     */
    default CommonResponse<String> beforeInApprovalBack(Long billId, Integer state, String billTypeCode, String sign){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】审批后处理
     * @param billId                        单据id
     * @param state                         流程提交状态
     * @param isEnd                         流程是否结束
     * @param billTypeCode                  单据编码
     * @return
     */
    default CommonResponse<String> afterInApprovalBack(Long billId, Integer state, String billTypeCode, String taskId, Boolean isEnd, String sign, Map<String, Object> other){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】审批通过前处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> beforeApprovalProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】审批通过后处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> afterApprovalProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据弃审前处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> beforeAbstainingProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】单据弃审后处理
     * @param billId
     * @param state
     * @param billTypeCode
     * @return
     */
    default CommonResponse<String> afterAbstainingProcessor(Long billId, Integer state, String billTypeCode){
        return CommonResponse.success();
    }

    /**
     * 查询spring服务实现当前审批节点的审批人
     * @param billId
     * @param billTypeCode
     * @return
     */
    default CommonResponse<JSONArray> queryApproveUser(Long billId, String billTypeCode, String sign, Map<String, Object> other){
        return CommonResponse.success();
    }

    /**
     * 【可以重写】业务提交列表中第二个参数用于提交字段控制
     * @param businessParam BP对象，含有各流程节点key，各节点的审批人
     * @return
     */
    default CommonResponse<String> approveUserList(CommonBusinessParam businessParam){return CommonResponse.success();}

    /**
     *【可以重写】审批流驳回按钮,根据第一个参数判断为‘驳回到上一节点/到发起人/到任意',第二个参数为目标节点key值
     * @param businessParam BP对象，含有各流程节点key，各节点的审批人
     */
    default void approveReject(CommonBusinessParam businessParam){}

    /************************审批流Flowble新增   end******************************************************************/
}
