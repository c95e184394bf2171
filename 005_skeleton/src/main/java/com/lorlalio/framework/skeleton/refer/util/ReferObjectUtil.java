package com.lorlalio.framework.skeleton.refer.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.refer.common.mapper.CommonReferMapper;
import com.lorlalio.framework.skeleton.refer.constants.MetaDataUrlconstants;

/**
 * Reads referred rows: the refer's definition comes from the metadata web service, the rows from
 * the referred table.
 */
public class ReferObjectUtil {

    private ReferObjectUtil() {
    }

    /**
     * The rows of the refer referCode whose id is id (each with its name); null when the metadata
     * service does not know the refer.
     */
    public static JSONArray getReferEntityValue(String id, String referCode) throws Exception {
        String url = ContextUtil.getBeanByType(MetaDataUrlconstants.class).getMetaDataBaseUrl() + referCode;
        String result = ReferHttpClientUtils.get(url, null, ReferHttpClientUtils.getHeaders());
        JSONObject response = JSONObject.parseObject(result);
        if (!CommonResponse.SUCCESS_CODE.equals(response.getInteger("code"))) {
            return null;
        }
        JSONObject refer = response.getJSONObject("data");
        return ContextUtil.getBeanByType(CommonReferMapper.class).getReferEntity(refer.getString("parameter"),
                refer.getString("databaseName"), refer.getString("tableName"), id);
    }
}
