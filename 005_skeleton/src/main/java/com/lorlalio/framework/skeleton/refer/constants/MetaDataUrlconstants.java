/*
 * Builds, per request, the base host and the metadata query URL, choosing the host from a channel
 * stored in a Redis hash for the current tenant or, failing that, for the current user. Both
 * methods follow the same decision order and fall back to the configured
 * ejc.metadata.web.serverName when no rule applies.
 */
package com.lorlalio.framework.skeleton.refer.constants;

import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class MetaDataUrlconstants {

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * Ends with refCode=, so a reference code appended to the returned URL completes the query
	 * string.
	 */
	public static final String MetaData_GET_URL = "ejc-metadata-web/api/queryByRefCode?refCode=";

	@Value("${ejc.metadata.web.serverName}")
	private String  metaDataBaseUrl;

	public String getMetaDataBaseUrl(){
		Long tenantid = InvocationInfoProxy.getTenantid();
		// Redis is consulted only for a positive tenant id; a null or zero id goes straight to the
		// configured default.
		if(tenantid != null && tenantid > 0){
			String customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel", tenantid.toString());
			if("dingding_channel".equals(customerChannel)){
				return Utils.getDingDingDomain()+"/"+MetaData_GET_URL;
			}else if("oem_channel".equals(customerChannel)){
				String customHost = (String)redisTemplate.opsForHash().get("custom_base_host",tenantid+"");
				return customHost+"/"+MetaData_GET_URL;
			}else if(StringUtils.isBlank(customerChannel)){
				Long userId = InvocationInfoProxy.getUserid();
				customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel", userId + "");
				if("oem_channel".equals(customerChannel)){
					String customHost = (String)redisTemplate.opsForHash().get("custom_base_host",userId+"");
					return customHost+"/"+MetaData_GET_URL;
				}
			}
		}
		// No slash is inserted here, unlike the channel branches, so the configured serverName has
		// to end with one for the joined URL to be well formed.
		return  metaDataBaseUrl+MetaData_GET_URL;
	}

	public String getBaseHost(){
		Long tenantid = InvocationInfoProxy.getTenantid();
		if(tenantid != null && tenantid > 0){
			String customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel", tenantid.toString());
			if("dingding_channel".equals(customerChannel)){
				return   Utils.getDingDingDomain()+"/";
			}else if("oem_channel".equals(customerChannel)){
				String customHost = (String)redisTemplate.opsForHash().get("custom_base_host",tenantid+"");
				return customHost+"/";
			}else if(StringUtils.isBlank(customerChannel)){
				Long userId = InvocationInfoProxy.getUserid();
				customerChannel = (String) redisTemplate.opsForHash().get("custom_into_channel", userId + "");
				if("oem_channel".equals(customerChannel)){
					String customHost = (String)redisTemplate.opsForHash().get("custom_base_host",userId+"");
					return customHost+"/";
				}
			}
		}
		return metaDataBaseUrl;
	}
}
