/*
 * Always refuses the save with an error whose message echoes the bill's name, which the handler
 * test reads back as "checked: x".
 */
package com.lorlalio.framework.skeleton.zatop;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.ai.service.ICommonAiService;

import org.springframework.stereotype.Service;

/**
 * A caller's AI check for the entity ZatopDemoEntity.
 */
@Service("zatopDemoAiService")
public class ZatopDemoAiService implements ICommonAiService {

    @Override
    public CommonResponse<JSONObject> beforeSaveProcessor(JSONObject billData) {
        return CommonResponse.error("checked: " + billData.getString("name"));
    }
}
