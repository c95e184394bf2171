/*
 * Hook run on a bill before it is saved; the default accepts the bill, returning it unchanged in a
 * success response.
 */
package com.lorlalio.framework.skeleton.ai.service;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;

public interface ICommonAiService{

    /**
     * @Description: AI中心信息校验
     **/
    default CommonResponse<JSONObject> beforeSaveProcessor(JSONObject billData){
        return CommonResponse.success(billData);
    }

}
