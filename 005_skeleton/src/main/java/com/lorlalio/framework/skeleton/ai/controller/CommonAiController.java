/*
 * Serves POST common/ai/beforeSave by choosing an ICommonAiService bean for a metadata record and
 * passing it the bill data. The metadata id is first looked up in the cache under
 * "common-md:<id>". On a cache miss it is fetched from IMdApi and, if that succeeds, cached for
 * 86400 seconds (one day). The entity name is turned into a bean name, and the bean named
 * defaultAiService is used when that lookup throws. A failed metadata query yields null, which the
 * endpoint turns into an error response.
 */
package com.lorlalio.framework.skeleton.ai.controller;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.metadata.api.IMdApi;
import com.lorlalio.foundation.metadata.vo.MdReferVO;
import com.lorlalio.framework.cache.redis.CacheManager;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.ai.param.CommonAiParam;
import com.lorlalio.framework.skeleton.ai.service.ICommonAiService;
import com.lorlalio.framework.skeleton.refer.util.ContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("common/ai")
public class CommonAiController{

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private IMdApi mdApi;

    @Autowired
    private CacheManager cacheManager;

    /**
     * Lowercases only the first character, so "OrderAiService" becomes "orderAiService" and
     * lowercase input comes back unchanged; an empty string throws at charAt(0).
     */
    public static String toLowerCaseFirstOne(String param) {
        if (Character.isLowerCase(param.charAt(0))) { 
            return param;
        }
        return Character.toLowerCase(param.charAt(0)) + param.substring(1);
    }

    private ICommonAiService obtainBusinessService(CommonAiParam aiParam){
        logger.info("AI中心调用元数据api参数：---------------" + aiParam.getMetadataId());

        // One cache entry per metadata id, e.g. id 42 gives "common-md:42"; the hit branch reads
        // this key and the miss branch writes it.
        String key = "common-md:"+ aiParam.getMetadataId();
        if(cacheManager.get(key)!=null){
            MdReferVO mdClassVo = (MdReferVO) cacheManager.get(key);
            // Every "Entity" substring is replaced, so entity name "OrderEntity" gives
            // "OrderAiService" and then bean name "orderAiService".
            String serviceName = toLowerCaseFirstOne(mdClassVo.getEntityName().replace("Entity", "AiService"));
            logger.info("AI中心从缓存中取的数据，serviceName：{}", serviceName);
            ICommonAiService aiService = null;
            // Any exception from the named lookup, such as no bean of that name, falls back to
            // defaultAiService.
            try {
                aiService = ContextUtil.getBean(serviceName, ICommonAiService.class);
            } catch (Exception e) {
                // 如果找不到服务，使用默认服务
                aiService = ContextUtil.getBean("defaultAiService", ICommonAiService.class);
            }
            return aiService;
        }else{
            CommonResponse<MdReferVO> mdClassResponse = mdApi.queryMetadataById(aiParam.getMetadataId());
            if(mdClassResponse.isSuccess()){
                MdReferVO mdClassVo = mdClassResponse.getData();
                // Only a successful query is cached, so a failed one is queried again on the next
                // request.
                cacheManager.setex(key, mdClassVo, 86400);
                String serviceName = toLowerCaseFirstOne(mdClassVo.getEntityName().replace("Entity", "AiService"));
                ICommonAiService aiService = null;
                try {
                    aiService = ContextUtil.getBean(serviceName, ICommonAiService.class);
                } catch (Exception e) {
                    // 如果找不到服务，使用默认服务
                    aiService = ContextUtil.getBean("defaultAiService", ICommonAiService.class);
                }
                return aiService;
            }
        }
        // Reached only when the metadata query reports failure; beforeSaveProcessor treats null as
        // misconfiguration.
        return null;
    }

    @RequestMapping(value = "beforeSave", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<JSONObject> beforeSaveProcessor(@RequestBody CommonAiParam aiParam){
        ICommonAiService aiService = obtainBusinessService(aiParam);
        if(aiService!=null){
            return aiService.beforeSaveProcessor(aiParam.getBillData());
        }
        return CommonResponse.error("未正常配置！");
    }
}
