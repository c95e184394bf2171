/*
 * Wires Spring Security for an OpenID Connect client built on the MITRE client library. configure
 * lets every request through with no authorization rule, and turns off CSRF protection and
 * response security headers. The OIDC filter bean gets the shared AuthenticationManager, whose
 * single provider is an OIDCAuthenticationProvider. It also gets issuer, client and request-option
 * services that the protected helpers build from the bound OpenIDClientConfig. The issuer
 * whitelist and the client registry both key on the same configured issuer, so exactly one
 * identity provider is served.
 */
package com.lorlalio.framework.openidclient.config;

import com.lorlalio.framework.openidclient.filter.OIDCAuthenticationFilter;
import com.nimbusds.jose.JWSAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mitre.oauth2.model.ClientDetailsEntity;
import org.mitre.oauth2.model.RegisteredClient;
import org.mitre.openid.connect.client.OIDCAuthenticationProvider;
import org.mitre.openid.connect.client.service.AuthRequestOptionsService;
import org.mitre.openid.connect.client.service.ClientConfigurationService;
import org.mitre.openid.connect.client.service.IssuerService;
import org.mitre.openid.connect.client.service.impl.DynamicServerConfigurationService;
import org.mitre.openid.connect.client.service.impl.HybridClientConfigurationService;
import org.mitre.openid.connect.client.service.impl.HybridIssuerService;
import org.mitre.openid.connect.client.service.impl.PlainAuthRequestUrlBuilder;
import org.mitre.openid.connect.client.service.impl.StaticAuthRequestOptionsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@EnableWebSecurity
@EnableConfigurationProperties(OpenIDClientConfig.class)
public class EjcAppConfiguration extends WebSecurityConfigurerAdapter
{
	protected final static String roleUser = "USER";

	protected final static String roleAdmin = "ADMIN";

	/**
	 * Optional injection: when no properties bean exists this stays null, yet
	 * oidcAuthenticationFilter and every helper below dereference it, so building the filter bean
	 * requires the ejc.openid properties bean to be present.
	 */
	@Autowired(required = false)
	private OpenIDClientConfig openIDClientConfig;
	

	@Override
	protected void configure(HttpSecurity http) throws Exception
	{
		http.headers().frameOptions().disable();
		http.headers().disable();
		http.csrf().disable();
		http.authorizeRequests()
		        .anyRequest()
		        .permitAll();
	}

	/**
	 * Spring injects the ProviderManager defined in authenticationManager below as the parameter.
	 */
	@Bean
	public OIDCAuthenticationFilter oidcAuthenticationFilter(AuthenticationManager authenticationManager)
	{
		OIDCAuthenticationFilter oidcAuthenticationFilter = new OIDCAuthenticationFilter(openIDClientConfig.getFilterProcessURL());
		oidcAuthenticationFilter.setAuthenticationManager(authenticationManager);
		// Each helper is a plain method, not a bean, so every call builds a fresh service object;
		// here each one is called exactly once.
		oidcAuthenticationFilter.setIssuerService(issuerService());
		// Server endpoints are discovered at runtime from the issuer's published metadata rather
		// than configured statically.
		oidcAuthenticationFilter.setServerConfigurationService(new DynamicServerConfigurationService());
		oidcAuthenticationFilter.setClientConfigurationService(clientConfigurationService());
		oidcAuthenticationFilter.setAuthRequestOptionsService(authRequestOptionsService());
		oidcAuthenticationFilter.setAuthRequestUrlBuilder(new PlainAuthRequestUrlBuilder());
		return oidcAuthenticationFilter;
	}

	/**
	 * 签发人服务
	 * @return 签发人服务
	 */
	protected IssuerService issuerService()
	{
		HybridIssuerService issuerService = new HybridIssuerService();
		issuerService.setLoginPageUrl("");
		// Only the configured issuer, the one client registered below, may be asked to sign in.
		issuerService.setWhitelist(Collections.singleton(openIDClientConfig.getIssuer()));
		issuerService.setForceHttps(true);
		return issuerService;
	}

	/**
	 * 客户端配置服务
	 * @return 客户端配置服务
	 */
	protected ClientConfigurationService clientConfigurationService()
	{
		// Builds the one statically registered client; its scope and response types are fixed
		// below and do not read OpenIDClientConfig.openidScope.
		RegisteredClient client = new RegisteredClient();
		client.setClientName(openIDClientConfig.getOpenidClientName());
		//认证成功重定向uri
		client.setRedirectUris(Collections.singleton(openIDClientConfig.getOpenidRedirectUri()));
		//客户端jwtUri
		client.setJwksUri(openIDClientConfig.getOpenidJwksUri());
		client.setClientId(openIDClientConfig.getOpenidClientId());
		client.setClientSecret(openIDClientConfig.getOpenidClientSecret());
		//scope
		client.setScope(Stream.of("openid", "profile")
		        .collect(Collectors.toSet()));
		//Response Types
		client.setResponseTypes(Stream.of("code", "token")
		        .collect(Collectors.toSet()));
		client.setSubjectType(ClientDetailsEntity.SubjectType.PUBLIC);
		// Request objects sent to the provider are to be signed with RS256.
		client.setRequestObjectSigningAlg(JWSAlgorithm.RS256);
		// The client id and secret reach the token endpoint through HTTP Basic authentication.
		client.setTokenEndpointAuthMethod(ClientDetailsEntity.AuthMethod.SECRET_BASIC);
		client.setPostLogoutRedirectUris(Collections.singleton(openIDClientConfig.getOpenidLogoutSuccessUrl()));
		HybridClientConfigurationService clientConfigurationService = new HybridClientConfigurationService();
		Map<String, RegisteredClient> clients = new HashMap<String, RegisteredClient>();
		// Keyed by the same issuer value that issuerService whitelists, so a sign-in for that
		// issuer finds this client, while any other issuer has no entry.
		clients.put(openIDClientConfig.getIssuer(), client);
		clientConfigurationService.setClients(clients);
		return clientConfigurationService;
	}

	/**
	 * 授权请求选项服务
	 * @return 授权请求选项服务
	 */
	protected AuthRequestOptionsService authRequestOptionsService()
	{
		// Left empty, so no extra parameters are added to authorization requests.
		Map<String, String> options = new HashMap<String, String>();
		StaticAuthRequestOptionsService optionsService = new StaticAuthRequestOptionsService();
		optionsService.setOptions(options);
		return optionsService;
	}

	@Bean
	public AuthenticationProvider authenticationProvider()
	{
		return new OIDCAuthenticationProvider();
	}

	/**
	 * ProviderManager tries only this one provider, so an authentication token that the OIDC
	 * provider does not support fails here.
	 */
	@Bean
	public AuthenticationManager authenticationManager(AuthenticationProvider authenticationProvider)
	{
		List<AuthenticationProvider> authenticationProviderList = new ArrayList<AuthenticationProvider>();
		authenticationProviderList.add(authenticationProvider);
		return new ProviderManager(authenticationProviderList);
	}

}
