/*
 * Spring configuration that wires Apache Shiro for token-based, sessionless authentication and a
 * Redis pool for session data. Spring binds properties under the ejc.shiro prefix through the
 * setters at the end of the class, and the bean methods then read those fields. Bean methods call
 * each other directly, and @Configuration proxying turns those calls into the shared singletons.
 * Two token processors feed the token factory, which the stateless filter uses. The realm, subject
 * factory and session manager feed the security manager, which is installed statically and handed
 * to the Shiro filter. Whether the Redis session URL is set decides if requests are guarded at
 * all.
 */
package com.lorlalio.framework.auth;

import com.lorlalio.framework.auth.session.SessionManager;
import com.lorlalio.framework.auth.session.SpringContextTools;
import com.lorlalio.framework.auth.shiro.StatelessAuthcFilter;
import com.lorlalio.framework.auth.shiro.StatelessDefaultSubjectFactory;
import com.lorlalio.framework.auth.shiro.StatelessRealm;
import com.lorlalio.framework.auth.token.DefaultTokenProcessor;
import com.lorlalio.framework.auth.token.ITokenProcessor;
import com.lorlalio.framework.auth.token.TokenFactory;
import com.lorlalio.framework.cache.redis.RedisPoolFactory;
import com.lorlalio.framework.core.util.DESUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.MethodInvokingFactoryBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springside.modules.nosql.redis.pool.JedisPool;

@Configuration
@EnableConfigurationProperties(FilterChainDefinitionsConfiguration.class)
@ConfigurationProperties(prefix = "ejc.shiro")
public class EjcAuthConfiguration {

    private boolean exprFromDb = false;
    /**
     * Passed as the web token processor's expiry; the ma processor does not use it.
     */
    private int expr = 3600;
    private String sysid = "icop";
    private String loginUrl = "/sso/login";
    private String redisSessionUrl;
    private boolean sessionMutex = false;
    private boolean sessionMutexFromDb = false;
    private String filterExcludes;
    /**
     * The #{null} default leaves this null when the key is absent. A non-blank value becomes both
     * the filter's CAS server and its login URL.
     */
    @Value("${ejc.cas.casServer:#{null}}")
    private String portServerUrl;
    /**
     * Used only as the prefix of the filter's login URL when no CAS server is configured.
     */
    @Value("${common.env.base-host:#{null}}")
    private String baseHost;
    @Value("${ejc.cas.multiDomain:#{null}}")
    private String multiDomain;
    /**
     * Optional, and consulted only when redisSessionUrl is set, to add extra anonymous paths.
     */
    @Autowired(required = false)
    private FilterChainDefinitionsConfiguration filterChainDefinitionsConfig;

    @Bean("springContextTools")
    public SpringContextTools getContextUtils() {
        return new SpringContextTools();
    }

    @Bean("statelessRealm")
    public StatelessRealm getStatelessRealm() {
        StatelessRealm statelessRealm = new StatelessRealm();
        // Caching is switched off, so the realm keeps no cached authentication or authorization
        // data between requests.
        statelessRealm.setCachingEnabled(false);
        return statelessRealm;
    }

    @Bean("subjectFactory")
    public DefaultWebSubjectFactory getStatelessDefaultSubjectFactory() {
        return new StatelessDefaultSubjectFactory();
    }

    @Bean("webTokenProcessor")
    public DefaultTokenProcessor getWebTokenProcessor() {
        DefaultTokenProcessor defaultTokenProcessor = new DefaultTokenProcessor();
        // The web processor takes its expiry from the expr property and may read it from the
        // database when exprFromDb is true.
        defaultTokenProcessor.setId("web");
        defaultTokenProcessor.setPath("/");
        defaultTokenProcessor.setExpr(expr);
        defaultTokenProcessor.setExprFromDb(exprFromDb);
        // Both processors are given the same four names in the same order.
        List<String> exactList = new ArrayList<>();
        exactList.add("tenantid");
        exactList.add("userId");
        exactList.add("userType");
        exactList.add("typeAlias");
        defaultTokenProcessor.setExacts(exactList);
        return defaultTokenProcessor;
    }

    @Bean("maTokenProcessor")
    public DefaultTokenProcessor getMaTokenProcessor() {
        DefaultTokenProcessor defaultTokenProcessor = new DefaultTokenProcessor();
        defaultTokenProcessor.setId("ma");
        defaultTokenProcessor.setPath("/");
        // The ma processor is fixed at -1 and never reads its expiry from the database, whatever
        // the properties say.
        defaultTokenProcessor.setExpr(-1);
        defaultTokenProcessor.setExprFromDb(false);
        List<String> exactList = new ArrayList<>();
        exactList.add("tenantid");
        exactList.add("userId");
        exactList.add("userType");
        exactList.add("typeAlias");
        defaultTokenProcessor.setExacts(exactList);
        return defaultTokenProcessor;
    }

    @Bean("tokenFactory")
    public TokenFactory getTokenFactory() {
        TokenFactory tokenFactory = new TokenFactory();
        // The processors are registered in the order web, then ma. Through the configuration proxy
        // these calls return the same bean instances as the named beans.
        List<ITokenProcessor> processList = new ArrayList<>();
        processList.add(getWebTokenProcessor());
        processList.add(getMaTokenProcessor());
        tokenFactory.setProcessors(processList);
        return tokenFactory;
    }

    @Bean("sessionManager")
    public DefaultSessionManager getDefaultSessionManager() {
        // The web session manager is returned under its base type. Its validation scheduler is
        // disabled, so no background job checks sessions.
        DefaultSessionManager defaultSessionManager = new DefaultWebSessionManager();
        defaultSessionManager.setSessionValidationSchedulerEnabled(false);
        return defaultSessionManager;
    }

    @Bean("securityManager")
    public DefaultWebSecurityManager getDefaultWebSecurityManager() {
        DefaultWebSecurityManager defaultWebSecurityManager = new DefaultWebSecurityManager();
        List<Realm> realms = new ArrayList<>();
        realms.add(getStatelessRealm());
        defaultWebSecurityManager.setRealms(realms);
        defaultWebSecurityManager.setSubjectFactory(getStatelessDefaultSubjectFactory());
        defaultWebSecurityManager.setSessionManager(getDefaultSessionManager());
        ((DefaultSessionStorageEvaluator) ((DefaultSubjectDAO) defaultWebSecurityManager.getSubjectDAO()).getSessionStorageEvaluator()).setSessionStorageEnabled(false);
        return defaultWebSecurityManager;
    }

    @Bean
    public MethodInvokingFactoryBean getMethodInvokingFactoryBean() {
        MethodInvokingFactoryBean methodInvokingFactoryBean = new MethodInvokingFactoryBean();
        // Invokes SecurityUtils.setSecurityManager at startup, so SecurityUtils.getSubject finds
        // this manager even outside the Shiro filter.
        methodInvokingFactoryBean.setStaticMethod("org.apache.shiro.SecurityUtils.setSecurityManager");
        methodInvokingFactoryBean.setArguments(new Object[] {getDefaultWebSecurityManager()});
        return methodInvokingFactoryBean;
    }

    /**
     * This is not a bean method, so each call builds a new, separate filter instance with the same
     * settings.
     */
    private StatelessAuthcFilter getStatelessAuthcFilter() {
        StatelessAuthcFilter statelessAuthcFilter = new StatelessAuthcFilter();
        statelessAuthcFilter.setSysid(sysid);
        statelessAuthcFilter.setMultiDomain(multiDomain);
        if (StringUtils.isNotBlank(portServerUrl)) {
            statelessAuthcFilter.setCasServer(portServerUrl);
        }
        // A configured CAS server wins as the login URL. Otherwise the URL is assembled from
        // parts: for example, baseHost "x/" with the default loginUrl gives "x/portal/sso/login".
        if (StringUtils.isNotBlank(portServerUrl)) {
            statelessAuthcFilter.setLoginUrl(portServerUrl);
        }else{
            statelessAuthcFilter.setLoginUrl(baseHost+"portal"+loginUrl);
        }
        // The filter gets the token factory singleton, so it sees both the web and ma processors.
        statelessAuthcFilter.setTokenFactory(getTokenFactory());
        return statelessAuthcFilter;
    }

    // the filter is used only inside the shiro filter chain, not registered as a servlet filter
    @Bean("statelessAuthcFilter")
    public FilterRegistrationBean<StatelessAuthcFilter> registrationBean(){
        FilterRegistrationBean<StatelessAuthcFilter> registration = new FilterRegistrationBean<StatelessAuthcFilter>(getStatelessAuthcFilter());
        registration.setEnabled(false);
        return registration;
    }

    @Bean("shiroFilter")
    public ShiroFilterFactoryBean getShiroFilterFactoryBean() {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
        shiroFilterFactoryBean.setSecurityManager(getDefaultWebSecurityManager());
        // Shiro's own login URL is the raw loginUrl property, not the assembled one given to the
        // filter.
        shiroFilterFactoryBean.setLoginUrl(loginUrl);
        Map<String, String> filterChainDefinitionMap = new LinkedHashMap<>();
        filterChainDefinitionMap.put("/actuator/**", "anon");
        filterChainDefinitionMap.put("/no_auth/**", "anon");
        filterChainDefinitionMap.put("/sso/noauthlogout", "anon");
        filterChainDefinitionMap.put("/outer/sso/validate", "anon");
        filterChainDefinitionMap.put("/outer/sso/clearcache", "anon");
        filterChainDefinitionMap.put("/ddsso.html", "anon");
        // There are three outcomes. Without a Redis session URL every path is anonymous. With one,
        // all remaining paths need statelessAuthc, and when extra config is present its "anons"
        // entries are inserted first.
        if(StringUtils.isNotBlank(redisSessionUrl)) {
        	if(filterChainDefinitionsConfig != null) {
        		Map<String,String[]> anonMap = filterChainDefinitionsConfig.getFilterChainDefinitions();
        		String[] anons = anonMap.get("anons");
        		if(anons != null && anons.length > 0) {
        			for(String anon:anons) {
        				// A path that repeats a fixed entry only overwrites the same key, so it
        				// keeps its earlier position.
        				filterChainDefinitionMap.put(anon, "anon");
        			}
        		}
        		filterChainDefinitionMap.put("/**", "statelessAuthc");
        	}else {
        		filterChainDefinitionMap.put("/**", "statelessAuthc");
        	}
        }else {
        	filterChainDefinitionMap.put("/**", "anon");
        }
        shiroFilterFactoryBean.setFilterChainDefinitionMap(filterChainDefinitionMap);
        Map<String, Filter> filterMap = new HashMap<>();
        // The key must match the "statelessAuthc" name used in the chain definitions, or Shiro
        // cannot resolve the filter.
        filterMap.put("statelessAuthc", getStatelessAuthcFilter());
        shiroFilterFactoryBean.setFilters(filterMap);
        return shiroFilterFactoryBean;
    }

    @Bean("lifecycleBeanPostProcessor")
    public static LifecycleBeanPostProcessor getLifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    @Bean("sessionJedisPool")
    public JedisPool getRedisPoolFactory() {
        RedisPoolFactory redisPoolFactory = new RedisPoolFactory();
        // With no URL configured, the pool points at a local Redis on the default port with 50
        // connections.
        if (StringUtils.isBlank(redisSessionUrl)) {
            return redisPoolFactory.createJedisPool("direct://127.0.0.1:6379?poolSize=50&poolName=mypool");
        } else {
            String[] redisSessionArr = redisSessionUrl.split("password=");
            // A URL without "password=" is passed to the factory unchanged.
            if (redisSessionArr.length < 2) {
                return redisPoolFactory.createJedisPool(redisSessionUrl);
            }
            String url = redisSessionArr[0];
            String password = redisSessionArr[1];
            // the password may be DES-encrypted; if it cannot be decrypted the url is used as given
            try {
                password = DESUtils.decrypt(password);
                // The URL is rebuilt with the decrypted password in the same place.
                url = url + "password=" + password;
            } catch (Exception e) {
                url = redisSessionUrl;
            }
            return redisPoolFactory.createJedisPool(url);
        }
    }

    @Bean("sessionMgr")
    public SessionManager getSessionManager() {
        SessionManager sessionManager = new SessionManager();
        // The session manager receives the same pool singleton as the sessionJedisPool bean, along
        // with both mutex flags from the properties.
        sessionManager.setSessionJedisPool(getRedisPoolFactory());
        sessionManager.setSessionMutex(sessionMutex);
        sessionManager.setSessionMutexFromDb(sessionMutexFromDb);
        return sessionManager;
    }

    /**
     * These accessors are what configuration-property binding uses to fill the ejc.shiro fields
     * before the bean methods read them.
     */
    public int getExpr() {
        return expr;
    }

    public void setExpr(int expr) {
        this.expr = expr;
    }

    public boolean isExprFromDb() {
        return exprFromDb;
    }

    public void setExprFromDb(boolean exprFromDb) {
        this.exprFromDb = exprFromDb;
    }

    public String getSysid() {
        return sysid;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getRedisSessionUrl() {
        return redisSessionUrl;
    }

    public void setRedisSessionUrl(String redisSessionUrl) {
        this.redisSessionUrl = redisSessionUrl;
    }

    public boolean isSessionMutex() {
        return sessionMutex;
    }

    public void setSessionMutex(boolean sessionMutex) {
        this.sessionMutex = sessionMutex;
    }

    public boolean isSessionMutexFromDb() {
        return sessionMutexFromDb;
    }

    public void setSessionMutexFromDb(boolean sessionMutexFromDb) {
        this.sessionMutexFromDb = sessionMutexFromDb;
    }

    public String getFilterExcludes() {
        return filterExcludes;
    }

    public void setFilterExcludes(String filterExcludes) {
        this.filterExcludes = filterExcludes;
    }
}
