/*
 * Picks the host and metadata URL for the current request or for a given id, using a channel name
 * kept in the Redis hash "custom_into_channel", whose field is the id as decimal text.
 * DINGDING_CHANNEL maps to the domain from Utils.getDingDingDomain(), and OEM_CHANNEL maps to a
 * per-id host in the "custom_base_host" hash; both get a trailing "/" appended. Any other outcome
 * returns the configured property. putCustomerChannel and clearCustomerChannel write and remove
 * the entries the getters read. The no-argument getters take tenant and user ids from
 * InvocationInfoProxy.
 */
package com.lorlalio.framework.core.util;

import com.lorlalio.framework.core.context.InvocationInfoProxy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentTools {

    private static final Logger logger = LoggerFactory.getLogger(EnvironmentTools.class);

    /**
     * Redis hash name; each field is a tenant or user id as decimal text, and each value is a
     * channel name such as the constants below.
     */
    public static final String CUSTOM_CHANNEL = "custom_into_channel";
    public static final String DINGDING_CHANNEL = "dingding_channel";
    public static final String SELF_CHANNEL = "self_channel";
    public static final String WEIXINEE_CHANNEL = "weixinee_channel";
    public static final String OEM_CHANNEL = "oem_channel";
    /**
     * Redis hash name mapping an id to its own host; it is read only when that id's channel is
     * OEM_CHANNEL.
     */
    public static final String CUSTOM_BASE_HOST = "custom_base_host";

    /**
     * Default returned by both getBaseHost methods; the property has no default, so it must be set
     * for the bean to start.
     */
    @Value("${common.env.base-host}")
    private String baseHost;

    /**
     * Fallback for both getMetaDataBaseUrl methods; the ":null" suffix gives a default, so a
     * missing property does not stop startup.
     */
    @Value("${ejc.metadata.web.serverName:null}")
    private String metaDataBaseUrl;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    public EnvironmentTools() {

    }

    /**
     * Removes the id's channel entry, so later lookups for that id use the defaults. The key must
     * be the same decimal text that putCustomerChannel writes.
     */
    public void clearCustomerChannel(String keyId) {
        redisTemplate.opsForHash().delete(CUSTOM_CHANNEL, keyId);
    }

    /**
     * Stores the channel only if none is stored yet, and ignores a blank channel, so the first
     * non-blank value wins. Example: put(7L, "oem_channel") then put(7L, "dingding_channel")
     * leaves "oem_channel"; call clearCustomerChannel("7") first to change it.
     */
    public void putCustomerChannel(Long keyId, String channel){
        String customerChannel = (String)redisTemplate.opsForHash().get(CUSTOM_CHANNEL, keyId+"");
        if(StringUtils.isBlank(customerChannel) && StringUtils.isNotBlank(channel)){
            redisTemplate.opsForHash().put(CUSTOM_CHANNEL, keyId+"", channel);
        }
    }

    /**
     * Checks the tenant's channel first. If the tenant has none, it checks the user's channel, but
     * only OEM_CHANNEL counts at user level. Example: tenant 42 has no entry and user 9 has
     * "oem_channel" with host "hostX", so the result is "hostX/". Any other channel value returns
     * baseHost.
     */
    public String getBaseHost() {
        Long tenantid = InvocationInfoProxy.getTenantid();
        // A null or non-positive tenant id skips Redis entirely and returns baseHost.
        if (tenantid != null && tenantid > 0) {
            try{
                String customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, tenantid+"");
                if (DINGDING_CHANNEL.equals(customerChannel)) {
                    return Utils.getDingDingDomain() + "/";
                } else if (OEM_CHANNEL.equals(customerChannel)) {
                    String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, tenantid + "");
                    return (customHost + "/");
                } else if (StringUtils.isBlank(customerChannel)) { //当前租户无渠道信息时，使用当前用户的渠道信息
                    Long userId = InvocationInfoProxy.getUserid();
                    customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, userId + "");
                    if (OEM_CHANNEL.equals(customerChannel)) {
                        String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, userId + "");
                        return (customHost + "/");
                    }
                }
            }catch (Exception e) {
                // Redis or cast failures are logged at info and end in the configured default, not
                // an exception.
                logger.info("redis connection exception");
            }
        }
        return baseHost;
    }

    /**
     * Uses the same resolution as getBaseHost(), so the DingDing and OEM cases give the same host;
     * only the fallback differs.
     */
    public String getMetaDataBaseUrl() {
        Long tenantid = InvocationInfoProxy.getTenantid();
        if (tenantid != null && tenantid > 0) {
            try {
                String customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, tenantid + "");
                if (DINGDING_CHANNEL.equals(customerChannel)) {
                    return Utils.getDingDingDomain() + "/";
                } else if (OEM_CHANNEL.equals(customerChannel)) {
                    String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, tenantid + "");
                    return (customHost + "/");
                } else if (StringUtils.isBlank(customerChannel)) { //当前租户无渠道信息时，使用当前用户的渠道信息
                    Long userId = InvocationInfoProxy.getUserid();
                    customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, userId + "");
                    if (OEM_CHANNEL.equals(customerChannel)) {
                        String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, userId + "");
                        return (customHost + "/");
                    }
                }
            } catch (Exception e){
                logger.info("redis connection exception");
            }
        }
        return metaDataBaseUrl;
    }

    /**
     * Checks only the given id's channel, with no user fallback. A null, non-positive or
     * blank-channel id returns baseHost.
     */
    public String getBaseHost(Long keyId) {
        if (keyId != null && keyId > 0) {
            try{
                String customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, keyId + "");
                if (DINGDING_CHANNEL.equals(customerChannel)) {
                    return Utils.getDingDingDomain() + "/";
                } else if (OEM_CHANNEL.equals(customerChannel)) {
                    String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, keyId + "");
                    return (customHost + "/");
                }
            }catch (Exception e){
                logger.info("redis connection exception");
            }
        }
        return baseHost;
    }

    /**
     * Uses the same lookup as getBaseHost(Long) but falls back to metaDataBaseUrl.
     */
    public String getMetaDataBaseUrl(Long keyId) {
        if (keyId != null && keyId > 0) {
            try {
                String customerChannel = (String) redisTemplate.opsForHash().get(CUSTOM_CHANNEL, keyId + "");
                if (DINGDING_CHANNEL.equals(customerChannel)) {
                    return Utils.getDingDingDomain() + "/";
                } else if (OEM_CHANNEL.equals(customerChannel)) {
                    String customHost = (String) redisTemplate.opsForHash().get(CUSTOM_BASE_HOST, keyId + "");
                    return (customHost + "/");
                }
            } catch (Exception e) {
                logger.info("redis connection exception");
            }
        }
        return metaDataBaseUrl;
    }
}
