/*
 * Registered as the bean "defaultZatopBusinessService", the fallback that CommonZatopServiceImpl
 * resolves when no entity-specific bean is found. Every hook returns its input unchanged, so the
 * built fields, child lists and attachments pass through as they are.
 */
package com.lorlalio.framework.skeleton.zatop.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.zatop.service.ICommonZatopBusinessService;

import org.springframework.stereotype.Service;

@Service("defaultZatopBusinessService")
public class CommonZatopBusinessServiceImpl implements ICommonZatopBusinessService {

    @Override
    public JSONObject dealBillData(Long billId,JSONObject billData) {
        return billData;
    }

    @Override
    public JSONArray addFields(Long billId, JSONArray fields) {
        return fields;
    }

    @Override
    public JSONArray dealBillChildrenData(Long billId,JSONArray lists) {
        return lists;
    }

    @Override
    public JSONArray dealBillAttachmentsData(Long billId, String sourceType, JSONArray attachments) {
        return attachments;
    }
}
