/*
 * Calls a remote open API with an access token. Each public method first has getAccessToken put a
 * token into a fresh headers map, then picks the host with getHost and sends a file upload, a JSON
 * POST or a GET. Tokens are cached in Redis per appId for 3000 seconds. When appId is empty, the
 * host, appId and secret are first looked up by systemId, and the host is kept in a static map
 * that getHost reads later. If a reply body equals one of two fixed texts, a new token is fetched
 * without the cache and the request is sent once more.
 */
package com.lorlalio.framework.skeleton.util;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.util.EnvironmentTools;
import com.lorlalio.framework.core.util.HttpTookit;
import com.lorlalio.framework.skeleton.refer.util.ReferHttpClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 开放API调用HTTP工具类
 *
 */
@Service
public class OpenApiHttpTools {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Supplies the base host for the configuration lookup by systemId.
     */
    @Autowired
    private EnvironmentTools environmentTools;

    /**
     * Holds tokens under a fixed prefix plus appId; values are stored as Objects and read back
     * with toString.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Maps systemId to the data host found by the configuration lookup. It is static and
     * synchronized, so all instances and threads share the same entries. Only the lookup branch of
     * getAccessToken writes it, and an entry stays until a later lookup for the same systemId
     * overwrites it.
     */
    private static Map<String, String> systemInfo = Collections.synchronizedMap(new HashMap<>());

    /**
     * Puts a token into the caller's headers under accessToken and returns success, or returns an
     * error without touching headers. With force true the Redis read is skipped, so a new token is
     * requested and overwrites both the cache and any token already in headers. Only
     * GeneralSecurityException and IOException become error responses; unchecked exceptions leave
     * the method.
     */
    private CommonResponse<String> getAccessToken(String systemId, String appId, String secret, String appHost, Map<String, String> headers, Boolean force) {
        String initContextUrl;
        try {
            String eachLinkHost = null;
            // An empty appId means the host, appId and secret come from the enterprise record for
            // systemId, replacing any secret that was passed in.
            if (StringUtils.isEmpty(appId)) {
                Map<String, String> params = new HashMap<>();
                params.put("id", systemId);
                String result = ReferHttpClientUtils.get(environmentTools.getBaseHost() + "ejc-idm-web/enterprise/queryDetail", params, ReferHttpClientUtils.getHeaders());
                // An empty reply body counts as a failed lookup.
                if (!StringUtils.isNotEmpty(result)) {
                    return CommonResponse.error("\u67e5\u8be2\u4f01\u4e1a\u914d\u7f6e\u4fe1\u606f\u5931\u8d25\uff01");
                }
                JSONObject res = JSONObject.parseObject(result);
                // A code other than 0 in the lookup reply is a failure.
                if (res.getInteger("code") != 0) {
                    return CommonResponse.error("\u67e5\u8be2\u4f01\u4e1a\u914d\u7f6e\u4fe1\u606f\u5931\u8d25\uff01");
                }
                JSONObject data = res.getJSONObject("data");
                eachLinkHost = data.getString("dataHost");
                appId = data.getString("dataAppId");
                secret = data.getString("dataAppSecret");
                // All three values must be non-empty, and the host is cached for getHost only
                // after this check passes.
                if (StringUtils.isEmpty(eachLinkHost) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(secret)) {
                    return CommonResponse.error("\u67e5\u8be2\u4f01\u4e1a\u914d\u7f6e\u4fe1\u606f\u4e3a\u7a7a\uff01");
                }
                systemInfo.put(systemId, eachLinkHost);
            } else {
                // With an explicit appId, the given appHost is used for the token request.
                eachLinkHost = appHost;
            }
            //判断redis中是否有token，有则直接取，无则重新获取
            Object cachedToken = force ? null : redisTemplate.opsForValue().get("EachLink-Open-Api-Access-Token-" + appId);
            if (cachedToken == null) {
                // Ensures one slash before the path: a host h becomes
                // h/ejc-idm-web/auth/getAccessToken, and h/ is left as it is.
                if (!eachLinkHost.endsWith("/")) {
                    eachLinkHost += "/";
                }
                initContextUrl = eachLinkHost + "ejc-idm-web/auth/getAccessToken";
                String responseStr = null;
                Map<String, String> params = new HashMap<>();
                params.put("appId", appId);
                params.put("secret", secret);
                // appId and secret go as query parameters, with no extra headers.
                responseStr = HttpTookit.get(initContextUrl, params, new HashMap<>());
                JSONObject json = JSONObject.parseObject(responseStr);
                // Comparing toString with "0" accepts the code whether it arrives as a number or
                // as a string.
                if (!"0".equals(json.get("code").toString())) {
                    return CommonResponse.error("eachLink\u83b7\u53d6\u4f9b\u65b9accessToken\u5f02\u5e38");
                }
                JSONObject data = json.getJSONObject("data");
                //日志中不输出access_token
                JSONObject logData = data == null ? null : (JSONObject) data.clone();
                // The token is removed from a clone, so the log leaves it out while data, read
                // below, still holds it.
                if (logData != null) {
                    logData.remove("access_token");
                }
                logger.info("------------  eachLink\u83b7\u53d6accessToken\u670d\u52a1\uff0c\u8bf7\u6c42 data = " + logData + "  ------------");
                // querysucflag must be true as well as code 0 before the token is used.
                if (!data.getBoolean("querysucflag")) {
                    return CommonResponse.error("eachLink\u83b7\u53d6\u4f9b\u65b9accessToken\u5f02\u5e38");
                }
                String accessToken = data.getString("access_token");
                // The token reaches the caller only through this shared headers map.
                headers.put("accessToken", accessToken);
                //获得的accessToken存入redis，设置过期时间50分钟
                redisTemplate.opsForValue().set("EachLink-Open-Api-Access-Token-" + appId, accessToken, 3000, TimeUnit.SECONDS);
            } else {
                //直接从redis获取accessToken
                headers.put("accessToken", cachedToken.toString());
            }
        } catch (GeneralSecurityException e) {
            // Both exception branches log only the message and return the same error text, so the
            // caller cannot tell them apart.
            logger.info("eachLink GeneralSecurityException \u5f02\u5e38" + e.getMessage());
            return CommonResponse.error("\u83b7\u53d6\u4f9b\u65b9accessToken\u5f02\u5e38");
        } catch (IOException e) {
            logger.info("eachLink IOException \u5f02\u5e38" + e.getMessage());
            return CommonResponse.error("\u83b7\u53d6\u4f9b\u65b9accessToken\u5f02\u5e38");
        }

        return CommonResponse.success();
    }

    /**
     * An explicit appHost wins. Otherwise the host cached for systemId is used, which exists only
     * after a lookup for that systemId has succeeded. No slash is added here, so url is appended
     * exactly as given.
     */
    private String getHost(String systemId, String appHost) {
        if (StringUtils.isEmpty(appHost)) {
            return systemInfo.get(systemId);
        }
        return appHost;
    }

    /**
     * 带附件的开放API HTTP请求
     */
    public CommonResponse<String> postWithFile(String systemId, String appId, String secret, String appHost, String url, Map<String, String> params, Map<String, Map<String, InputStream>> files) {
        // A new map per call keeps the tokens of concurrent requests apart; it carries only
        // accessToken.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }
        String responseStr = null;
        // Resolved after getAccessToken, because the lookup there is what fills systemInfo when
        // appHost is empty.
        String host = getHost(systemId, appHost);
        try {
            // 2000 * 1000 gives 2,000,000 for each of the two timeout arguments.
            responseStr = HttpTookit.postFiles(host + url, params, headers, files, 2000 * 1000, 2000 * 1000);
            // On either of these two fixed reply texts, force a fresh token into headers and
            // resend once; a failed refresh is returned as it is. The second reply is returned
            // whatever it says.
            if ("access_token\u5df2\u8fc7\u671f\uff01".equals(responseStr) || "\u65e0\u6743\u9650\u8bbf\u95ee\u8be5\u670d\u52a1\uff0c\u8bf7\u5148\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6388\u6743\uff01".equals(responseStr)) {
                // headers is refilled in place, so the resend below carries the new token.
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("\u91cd\u65b0\u83b7\u53d6AccessToken---- ");
                responseStr = HttpTookit.postFiles(host + url, params, headers, files, 2000 * 1000, 2000 * 1000);
            }
            // params may be null; it is serialised only for the log.
            logger.info("postWithFile\u8bf7\u6c42{} \u53c2\u6570{} \u54cd\u5e94 {}", host + url, params == null ? null : JSONObject.toJSONString(params), responseStr);
            // Success means only that a reply body came back; its content is returned as data
            // without checks.
            return CommonResponse.success("\u8bf7\u6c42\u6210\u529f!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postWithFile\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postWithFile\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        }
    }

    /**
     * 开放API HTTP请求
     */
    public CommonResponse<String> postByJson(String systemId, String appId, String secret, String appHost, String url, String parameterStr) {
        // Same flow as postWithFile, with parameterStr passed to HttpTookit.postByJson in place of
        // params and files.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }
        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000 * 1000, 2000 * 1000);
            // The same two reply texts trigger one forced token refresh and one resend.
            if ("access_token\u5df2\u8fc7\u671f\uff01".equals(responseStr) || "\u65e0\u6743\u9650\u8bbf\u95ee\u8be5\u670d\u52a1\uff0c\u8bf7\u5148\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6388\u6743\uff01".equals(responseStr)) {
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("\u91cd\u65b0\u83b7\u53d6AccessToken---- ");
                responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000 * 1000, 2000 * 1000);
            }

            logger.info("postByJson\u8bf7\u6c42{} \u53c2\u6570{} \u54cd\u5e94 {}", host + url, parameterStr, responseStr);
            return CommonResponse.success("\u8bf7\u6c42\u6210\u529f!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postByJson\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, parameterStr, e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postByJson\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, parameterStr, e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        }
    }

    /**
     * 开放API HTTP请求
     */
    public CommonResponse<String> getByJson(String systemId, String appId, String secret, String appHost, String url, Map<String, ?> params) {
        // Same flow as postWithFile, for a GET with params passed to HttpTookit.get.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }
        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.get(host + url, params, headers, 2000 * 1000, 2000 * 1000);
            if ("access_token\u5df2\u8fc7\u671f\uff01".equals(responseStr) || "\u65e0\u6743\u9650\u8bbf\u95ee\u8be5\u670d\u52a1\uff0c\u8bf7\u5148\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6388\u6743\uff01".equals(responseStr)) {
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("\u91cd\u65b0\u83b7\u53d6AccessToken---- ");
                responseStr = HttpTookit.get(host + url, params, headers, 2000 * 1000, 2000 * 1000);
            }

            // The success log leaves out params; only the failure logs below serialise them.
            logger.info("getByJson\u8bf7\u6c42{} \u54cd\u5e94 {}", host + url, responseStr);
            return CommonResponse.success("\u8bf7\u6c42\u6210\u529f!", responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("getByJson\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("getByJson\u8bf7\u6c42{} \u53c2\u6570{} \u5f02\u5e38 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("\u8bf7\u6c42\u5f02\u5e38");
        }
    }
}
