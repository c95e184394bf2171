/*
 * Holds the OpenID client settings that Spring Boot binds from properties under the ejc.openid
 * prefix, exposed through Lombok getters and setters. EjcAppConfiguration reads the issuer, client
 * name, id, secret, redirect, JWKS, logout and filter-process values from it to build the client
 * registration and the filter. openidScope differs from the other fields: it has no Lombok setter,
 * and its hand-written setter replaces whatever is passed.
 */
package com.lorlalio.framework.openidclient.config;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "ejc.openid")
public class OpenIDClientConfig implements Serializable
{

	private static final long serialVersionUID = -1031921146470060880L;

	/**
     * Session前缀
     */
    public static final String SESSION_PREFIX = "EJC_SESSION_KEY:";

	
	/**
	 * openid客户端名称
	 */
	@Getter
    @Setter
	protected String openidClientName;

	/**
	 * openid客户端默认回调地址
	 */
	@Getter
    @Setter
	protected String filterProcessURL;
	
	
	/**
	 * openid客户端认证成功重定向地址
	 */
	@Getter
    @Setter
	protected String openidRedirectUri;

	/**
	 * openid客户端jwt获取地址
	 */
	@Getter
    @Setter
	protected String openidJwksUri;

	@Getter
    @Setter
	protected String loginPageUrl;

	/**
	 * openid服务提供商地址
	 */
	@Getter
    @Setter
	protected String issuer;

	/**
	 * openid登陆页面地址
	 */
	@Getter
    @Setter
	protected String openidLoginPage;

	/**
	 * openid登陆成功跳转地址
	 */
	@Getter
    @Setter
	protected String openidSuccessForwardUrl;

	/**
	 * openid登出成功跳转地址
	 */
	@Getter
    @Setter
	protected String openidLogoutSuccessUrl;

	/**
	 * openid客户端id
	 */
	@Getter
    @Setter
	protected String openidClientId;

	/**
	 * openid客户端密钥
	 */
	@Getter
    @Setter
	protected String openidClientSecret;

	/**
	 * OpenAPI客户端密钥
	 */
	@Getter
    @Setter
	protected String openApiClientSecret;

	/**
	 * openid客户端url地址
	 */
	@Getter
    @Setter
	protected String openidClientUrl;

	/**
	 * openid获取用户信息scope  Set<String >
	 */
	@Getter
	protected Set<String> openidScope;

	@Getter
    @Setter
	protected String serverName;

	@Getter
    @Setter
	protected String contextName;

	@Getter
    @Setter
	private String tokenUrl;

	@Getter
    @Setter
	private String apiHrHostUrl;

	/**
	 * 传入值被忽略，始终使用固定的scope集合
	 */
	public void setOpenidScope(Set<String> openidScope)
	{
		// Reassigning the parameter discards the bound value; for example, binding openidScope to
		// just openid still yields all six entries. Before any call to this setter, the field is
		// null.
		openidScope = new HashSet<>();
		openidScope.add("openid");
		openidScope.add("email");
		openidScope.add("address");
		openidScope.add("profile");
		openidScope.add("phone");
		openidScope.add("name");
		this.openidScope = openidScope;
	}
}
