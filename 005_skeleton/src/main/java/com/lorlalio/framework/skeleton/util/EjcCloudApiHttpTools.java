/*
 * Sends GET, JSON POST and multipart POST requests carrying an access token and wraps the outcome
 * in CommonResponse. Each public method first calls getAccessToken, which writes an accessToken
 * header into a fresh map, using the Redis-cached token or requesting and caching a new one. The
 * request then goes to the environment's base host. If the body equals one of two exact
 * token-rejection messages, the token is fetched again with the cache bypassed and the request is
 * repeated once. The static systemInfo map records the data host resolved for each systemId and is
 * shared by all instances.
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
 * API生态cloud接口请求工具
 */
@Service
public class EjcCloudApiHttpTools {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EnvironmentTools environmentTools;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Filled by getAccessToken keyed by systemId; synchronizedMap serializes individual put and
     * get calls made from concurrent requests.
     */
    private static Map<String, String> systemInfo = Collections.synchronizedMap(new HashMap<>());

    /**
     * 获取Access token
     */
    private CommonResponse<String> getAccessToken(String systemId, String appId, String secret, String appHost, Map<String, String> headers, Boolean force) {
        // The token reaches the caller only by writing headers["accessToken"], so headers must be
        // mutable; the success result carries no data. Only GeneralSecurityException and
        // IOException become error responses here, anything else propagates to the caller.
        try {
            String eachLinkHost = null;
            // With no appId, the host, appId and secret are looked up by systemId from the
            // enterprise detail endpoint on the base host; with an appId, the caller's secret and
            // appHost are used as given.
            if (StringUtils.isEmpty(appId)) {
                //获取host地址appid secret
                Map<String, String> params = new HashMap<>();
                params.put("id", systemId);
                String result = ReferHttpClientUtils.get(environmentTools.getBaseHost() + "ejc-idm-web/enterprise/queryDetail", params, ReferHttpClientUtils.getHeaders());
                if (StringUtils.isNotEmpty(result)) {
                    JSONObject res = JSONObject.parseObject(result);
                    if (res.getInteger("code") == 0) {
                        JSONObject data = res.getJSONObject("data");
                        eachLinkHost = data.getString("dataHost");
                        // An empty dataHost falls back to the base host, so the host part of the
                        // check below fails only if the base host is empty too.
                        if (StringUtils.isEmpty(eachLinkHost)) {
                            eachLinkHost = environmentTools.getBaseHost();
                        }
                        appId = data.getString("dataAppId");
                        secret = data.getString("dataAppSecret");
                        if (StringUtils.isEmpty(eachLinkHost) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(secret)) {
                            return CommonResponse.error("查询企业配置信息为空！");
                        }
                        systemInfo.put(systemId, eachLinkHost);
                    } else {
                        return CommonResponse.error("查询企业配置信息失败！");
                    }

                } else {
                    return CommonResponse.error("查询企业配置信息失败！");
                }

            } else {
                eachLinkHost = appHost;
            }

            // force skips the cache read so a token the server has rejected is replaced; the key
            // depends only on appId, so systems sharing an appId share one cached token.
            Object cachedToken = force ? null : redisTemplate.opsForValue().get("EachLink-Open-Api-Access-Token-" + appId);
            if (cachedToken == null) {
                // Adds the slash only when missing, so the relative token path is joined with
                // exactly one separator.
                if (!eachLinkHost.endsWith("/")) {
                    eachLinkHost += "/";
                }
                String initContextUrl = eachLinkHost + "ejc-idm-web/auth/getAccessToken";
                String responseStr = null;
                Map<String, String> params = new HashMap<>();

                params.put("appId", appId);
                params.put("secret", secret);

                responseStr = HttpTookit.get(initContextUrl, params, new HashMap());
                JSONObject json = JSONObject.parseObject(responseStr);

                if ("0".equals(json.get("code").toString())) {
                    JSONObject data = json.getJSONObject("data");

                    logger.info("------------  eachLink获取accessToken服务，请求 querysucflag = " + data.getBoolean("querysucflag") + "  ------------");
                    // A response code of 0 still counts as a failure unless querysucflag is true.
                    if (!data.getBoolean("querysucflag")) {
                        return CommonResponse.error("eachLink获取供方accessToken异常");
                    }
                    // The new token goes into the headers and into Redis for 3000 seconds (50
                    // minutes); after that the next call requests a fresh one.
                    String access_token = data.getString("access_token");
                    headers.put("accessToken", access_token);
                    // 存redis  设置过期时间 EX s
                    redisTemplate.opsForValue().set("EachLink-Open-Api-Access-Token-" + appId, access_token, 3000, TimeUnit.SECONDS);
                } else {
                    return CommonResponse.error("eachLink获取供方accessToken异常");
                }
            } else {
                headers.put("accessToken", cachedToken.toString());
            }
        } catch (GeneralSecurityException e) {
            logger.info("eachLink GeneralSecurityException 异常" + e.getMessage());
            return CommonResponse.error("获取供方accessToken异常");
        } catch (IOException e) {
            logger.info("eachLink IOException 异常" + e.getMessage());
            return CommonResponse.error("获取供方accessToken异常");
        }
        return CommonResponse.success();
    }

    /**
     * Returns the base host for every call; neither argument changes the result, so requests are
     * not sent to appHost or to the resolved dataHost.
     */
    private String getHost(String systemId, String appHost) {
        return environmentTools.getBaseHost();
    }

    /**
     * 带文件的post请求
     */
    public CommonResponse<String> postWithFile(String systemId, String appId, String secret, String appHost, String url, Map<String, String> params, Map<String, Map<String, InputStream>> files) {
        // A new map per call keeps each request's accessToken header separate from concurrent
        // calls.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }
        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.postFiles(host + url, params, headers, files, 2000000, 2000000);
            // Only these two exact bodies trigger a refresh; the forced call overwrites the
            // accessToken header in place and the second response is kept whatever it says, so
            // there is at most one retry.
            if ("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)) {
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("重新获取AccessToken");
                responseStr = HttpTookit.postFiles(host + url, params, headers, files, 2000000, 2000000);
            }

            // params may be null here, so it is serialized only when present.
            logger.info("postWithFile请求{} 参数{} 响应 {}", host + url, params == null ? null : JSONObject.toJSONString(params), responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postWithFile请求{} 参数{} 异常 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("请求异常");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postWithFile请求{} 参数{} 异常 {}", host + url, params == null ? null : JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("请求异常");
        }
        // Success means only that the exchange completed; responseStr is the raw body and may
        // still hold an error reported by the remote service.
        return CommonResponse.success("请求成功!", responseStr);
    }

    /**
     * json格式的post请求
     */
    public CommonResponse<String> postByJson(String systemId, String appId, String secret, String appHost, String url, String parameterStr) {
        // Same flow as postWithFile: token first, request to the base host, one forced-refresh
        // retry on the two rejection messages, then the raw body wrapped in a success response.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }

        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            // parameterStr is passed through as the body unchanged; this method neither validates
            // nor parses it.
            responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000000, 2000000);
            if ("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)) {
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("重新获取AccessToken");
                responseStr = HttpTookit.postByJson(host + url, parameterStr, headers, 2000000, 2000000);
            }
            logger.info("postByJson请求{} 参数{} 响应 {}", host + url, parameterStr, responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("postByJson请求{} 参数{} 异常 {}", host + url, parameterStr, e.getMessage());
            return CommonResponse.error("请求异常");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("postByJson请求{} 参数{} 异常 {}", host + url, parameterStr, e.getMessage());
            return CommonResponse.error("请求异常");
        }
        return CommonResponse.success("请求成功!", responseStr);
    }

    /**
     * get请求
     */
    public CommonResponse<String> getByJson(String systemId, String appId, String secret, String appHost, String url, Map<String, ?> params) {
        // Same token, retry and wrapping flow as the two POST methods, with params handed to the
        // GET helper.
        Map<String, String> headers = new HashMap<>();
        CommonResponse<String> acc = getAccessToken(systemId, appId, secret, appHost, headers, false);
        if (!acc.isSuccess()) {
            return acc;
        }

        String responseStr = null;
        String host = getHost(systemId, appHost);
        try {
            responseStr = HttpTookit.get(host + url, params, headers, 2000000, 2000000);
            if ("access_token已过期！".equals(responseStr) || "无权限访问该服务，请先联系管理员进行授权！".equals(responseStr)) {
                acc = getAccessToken(systemId, appId, secret, appHost, headers, true);
                if (!acc.isSuccess()) {
                    return acc;
                }
                logger.info("重新获取AccessToken");
                responseStr = HttpTookit.get(host + url, params, headers, 2000000, 2000000);
            }
            // The success log omits params, while the failure logs below serialize them.
            logger.info("getByJson请求{} 响应 {}", host + url, responseStr);
        } catch (GeneralSecurityException | IOException e) {
            logger.info("getByJson请求{} 参数{} 异常 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("请求异常");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("getByJson请求{} 参数{} 异常 {}", host + url, JSONObject.toJSONString(params), e.getMessage());
            return CommonResponse.error("请求异常");
        }
        return CommonResponse.success("请求成功!", responseStr);
    }
}
