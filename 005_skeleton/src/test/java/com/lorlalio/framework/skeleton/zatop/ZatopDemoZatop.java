/*
 * Adds one field with id extra and value "bill " plus the bill id, e.g. "bill 1" for bill 1.
 */
package com.lorlalio.framework.skeleton.zatop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.skeleton.zatop.service.ICommonZatopBusinessService;

import org.springframework.stereotype.Service;

/**
 * A caller's business bean for the entity ZatopDemoEntity: adds one field.
 */
@Service("zatopDemoZatop")
public class ZatopDemoZatop implements ICommonZatopBusinessService {

    @Override
    public JSONArray addFields(Long billId, JSONArray fields) {
        JSONObject extra = new JSONObject();
        extra.put("id", "extra");
        extra.put("value", "bill " + billId);
        // Mutates the caller's array in place and returns that same array, not a copy.
        fields.add(extra);
        return fields;
    }
}
