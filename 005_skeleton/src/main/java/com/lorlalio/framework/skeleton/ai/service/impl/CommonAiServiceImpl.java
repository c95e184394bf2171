/*
 * Registered as defaultAiService, the fallback the AI controller uses when the entity-specific
 * bean lookup fails; it delegates to the interface default, so the bill comes back unchanged as
 * success.
 */
package com.lorlalio.framework.skeleton.ai.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.ai.service.ICommonAiService;

import org.springframework.stereotype.Service;

@Service("defaultAiService")
public class CommonAiServiceImpl implements ICommonAiService {

    @Override
    public CommonResponse<JSONObject> beforeSaveProcessor(JSONObject billData) {
        return ICommonAiService.super.beforeSaveProcessor(billData);
    }
}
