package com.lorlalio.framework.skeleton.zatop.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * zatop单据详情
 */
public interface ICommonZatopBusinessService {

    /**
     * 处理单据数据
     */
    default JSONObject dealBillData(Long billId,JSONObject billData){return billData;};

    /**
     * 添加字段
     */
    default JSONArray addFields(Long billId,JSONArray fields){return fields;};

    /**
     * 处理单据子表数据
     */
    default JSONArray dealBillChildrenData(Long billId,JSONArray lists){return lists;}

    /**
     * 处理附件数据
     */
    default JSONArray dealBillAttachmentsData(Long billId,String sourceType,JSONArray attachments){return attachments;}
}
