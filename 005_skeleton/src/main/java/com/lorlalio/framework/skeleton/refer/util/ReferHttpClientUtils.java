/*
 * Static helpers for the outbound HTTP calls of the refer lookups. get delegates to HttpTookit,
 * and getHeaders gathers the identity headers of the request bound to the current thread so
 * callers can pass them along; no state is kept between calls.
 */
package com.lorlalio.framework.skeleton.refer.util;

import com.lorlalio.framework.core.util.HttpTookit;
import com.lorlalio.framework.skeleton.refer.constants.ReferConstant;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * HTTP calls of the refer lookups, passing the current request's identity headers on.
 */
public class ReferHttpClientUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private ReferHttpClientUtils() {
    }

    public static String get(String url, Map<String, String> params, Map<String, String> headers)
            throws IOException, GeneralSecurityException {
        return HttpTookit.get(url, params, headers);
    }

    /**
     * The current request's authority, ejc-token and ejc-user headers; none outside a request.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // RequestContextHolder keeps request attributes per thread, so on a thread with no bound
        // request this is null and an empty map is returned.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            for (String name : new String[] {ReferConstant.HEAD_authority, ReferConstant.HEAD_ejctoken, ReferConstant.HEAD_ejcuser}) {
                // Absent headers are skipped rather than put in as null values.
                if (request.getHeader(name) != null) {
                    headers.put(name, request.getHeader(name));
                }
            }
        }
        return headers;
    }
}
