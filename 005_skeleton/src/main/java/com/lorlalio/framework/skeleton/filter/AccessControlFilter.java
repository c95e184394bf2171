/*
 * A servlet filter that adds CORS response headers when a request's Origin passes a check fixed at
 * construction. It ends every OPTIONS request itself with status 200 and no body. The allowed
 * origin is reduced once from the base host URL to scheme, host and optional port, so it can be
 * compared with the browser's Origin header by plain string equality. Every request other than
 * OPTIONS continues down the chain, whether or not the headers were added.
 */
package com.lorlalio.framework.skeleton.filter;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Cross-origin filter: in dev-debug mode any calling origin is allowed, otherwise only the origin
 * of the web front's base host. A preflight OPTIONS request is answered here.
 */
public class AccessControlFilter implements Filter {

    private final boolean devMode;

    private final String allowedOrigin;

    public AccessControlFilter(String commonDevMode, String baseHost) {
        // Only the text "true", in any letter case, turns dev mode on; null or any other value
        // leaves it off.
        this.devMode = "true".equalsIgnoreCase(commonDevMode);
        String origin = null;
        if (StringUtils.isNotBlank(baseHost)) {
            URI uri = URI.create(baseHost.trim());
            origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        }
        this.allowedOrigin = origin;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String origin = request.getHeader("Origin");
        // Without an Origin header nothing is added. A blank base host leaves allowedOrigin null,
        // so outside dev mode no origin matches.
        if (origin != null && (devMode || origin.equals(allowedOrigin))) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            String requestHeaders = request.getHeader("Access-Control-Request-Headers");
            // A preflight's requested headers are echoed back as allowed; when none are requested,
            // a fixed list is offered.
            response.setHeader("Access-Control-Allow-Headers", requestHeaders != null ? requestHeaders
                    : "Content-Type, authority, ejc-token, ejc-user, http-security-key");
            response.setHeader("Access-Control-Max-Age", "3600");
            // Vary: Origin keeps caches from reusing a response whose allow-origin header was
            // chosen for another origin.
            response.setHeader("Vary", "Origin");
        }
        // OPTIONS is answered here even when the origin was refused, so handlers further down the
        // chain never receive a preflight.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        chain.doFilter(req, res);
    }
}
