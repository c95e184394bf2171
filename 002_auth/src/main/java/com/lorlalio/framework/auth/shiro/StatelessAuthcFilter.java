/*
 * Authenticates each request through the filter's token. It reads the token, decodes it with
 * TokenFactory and checks the session in SessionManager. It then logs the Shiro subject in and
 * fills InvocationInfoProxy. A rejected request gets a JSON 401 whose data is the sign-in address.
 * afterCompletion clears the per-thread values whatever the outcome.
 */
package com.lorlalio.framework.auth.shiro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.auth.session.SessionManager;
import com.lorlalio.framework.auth.session.SpringContextTools;
import com.lorlalio.framework.auth.session.UserContext;
import com.lorlalio.framework.auth.token.TokenFactory;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.response.CommonResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.filter.AccessControlFilter;

/**
 * Lets a request through when its token (the ejc-token header or cookie) names an online session:
 * the subject is logged in through StatelessRealm and InvocationInfoProxy holds the session's user
 * for this request only. Any other request gets 401 with the sign-in address.
 */
public class StatelessAuthcFilter extends AccessControlFilter {

    public static final String TOKEN_NAME = "ejc-token";

    /**
     * Appended to the sign-in address as the sysid parameter.
     */
    private String sysid;

    private String multiDomain;

    /**
     * When non-blank, the sign-in address also carries the requested page as service.
     */
    private String casServer;

    private TokenFactory tokenFactory;

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        // Always false, so Shiro hands every request on this chain to onAccessDenied, which does
        // the real check.
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        String token = getToken((HttpServletRequest) request);
        // Null when the token is missing, has no dot, names an unknown processor or has an
        // unreadable payload; all of these fall through to the 401.
        TokenFactory.TokenInfo tokenInfo = TokenFactory.getTokenInfo(token);
        if (tokenInfo != null) {
            String userId = tokenInfo.getExact("userId");
            // Looked up by bean name on every request rather than injected.
            SessionManager sessionManager = SpringContextTools.getBean("sessionMgr", SessionManager.class);
            // A valid token alone is not enough: its user id must be present and the token must
            // still be online in the session store.
            if (userId != null && sessionManager.validateOnlineSession(userId, token)) {
                // StatelessRealm accepts this token type as it stands, so this login only marks
                // the subject as signed in.
                getSubject(request, response).login(new StatelessRealm.StatelessToken(userId, token));
                // The session hash key is SESSION_PREFIX plus the user id and the field is the
                // token, so each token of a user has its own user JSON.
                UserContext userContext = JSONObject.parseObject(sessionManager.getSessionCacheAttribute(
                        SessionManager.SESSION_PREFIX + userId, token), UserContext.class);
                String tenantId = tokenInfo.getExact("tenantid");
                // The tenant comes from the session user when it has one, else from the token's
                // tenantid, else null; for example, no session tenant and tenantid "3" give 3. A
                // non-numeric tenantid throws NumberFormatException.
                InvocationInfoProxy.setTenantid(userContext != null && userContext.getTenantId() != null
                        ? userContext.getTenantId() : tenantId == null ? null : Long.valueOf(tenantId));
                // The user id must be numeric, or Long.valueOf throws NumberFormatException.
                InvocationInfoProxy.setUserid(Long.valueOf(userId));
                InvocationInfoProxy.setUsercode(userContext == null ? null : userContext.getUserCode());
                InvocationInfoProxy.setToken(token);
                return true;
            }
        }
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The body is written straight to the output stream, and returning false stops the filter
        // chain, so the request never reaches its handler.
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.setContentType("application/json;charset=UTF-8");
        CommonResponse<String> error = CommonResponse.error(HttpServletResponse.SC_UNAUTHORIZED, "未登录或登录已失效");
        error.setData(signInAddress((HttpServletRequest) request));
        httpResponse.getOutputStream().write(JSON.toJSONString(error).getBytes(StandardCharsets.UTF_8));
        return false;
    }

    @Override
    public void afterCompletion(ServletRequest request, ServletResponse response, Exception exception) {
        // Runs after the chain for allowed and denied requests alike, so the thread leaves with no
        // user values set.
        InvocationInfoProxy.reset();
    }

    private static String getToken(HttpServletRequest request) {
        String token = request.getHeader(TOKEN_NAME);
        // The header takes precedence; cookies are checked only when the header is blank, and if
        // several cookies share the name, the last one wins.
        if (StringUtils.isBlank(token) && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (TOKEN_NAME.equals(cookie.getName())) {
                    token = cookie.getValue();
                }
            }
        }
        return token;
    }

    /**
     * The login URL with this system's id; through a CAS server, the page asked for comes back
     * as the CAS "service".
     */
    private String signInAddress(HttpServletRequest request) {
        // Appends with & when the login URL already has a query; for example "/login" becomes
        // "/login?sysid=S" and "/login?a=1" becomes "/login?a=1&sysid=S".
        String address = getLoginUrl() + (getLoginUrl().contains("?") ? "&" : "?") + "sysid=" + sysid;
        if (StringUtils.isNotBlank(casServer)) {
            // getRequestURL excludes the query string, so service holds the URL-encoded page
            // address without its parameters.
            address += "&service=" + URLEncoder.encode(request.getRequestURL().toString(), StandardCharsets.UTF_8);
        }
        return address;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public void setMultiDomain(String multiDomain) {
        this.multiDomain = multiDomain;
    }

    public void setCasServer(String casServer) {
        this.casServer = casServer;
    }

    public void setTokenFactory(TokenFactory tokenFactory) {
        this.tokenFactory = tokenFactory;
    }
}
