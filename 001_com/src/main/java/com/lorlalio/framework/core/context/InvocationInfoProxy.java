/*
 * Keeps the tenant id, user id, user code and token in four separate ThreadLocals, so each value
 * is seen only by the thread that set it. A getter returns null until its setter has run on that
 * thread, and reset clears all four at once.
 */
package com.lorlalio.framework.core.context;

/**
 * The current invocation's tenant, user and token, held per thread. The auth filter fills it for
 * one request and resets it afterwards.
 */
public class InvocationInfoProxy {

    private static final ThreadLocal<Long> TENANTID = new ThreadLocal<>();
    private static final ThreadLocal<Long> USERID = new ThreadLocal<>();
    private static final ThreadLocal<String> USERCODE = new ThreadLocal<>();
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

    private InvocationInfoProxy() {
    }

    public static Long getTenantid() {
        return TENANTID.get();
    }

    public static void setTenantid(Long tenantid) {
        TENANTID.set(tenantid);
    }

    public static Long getUserid() {
        return USERID.get();
    }

    public static void setUserid(Long userid) {
        USERID.set(userid);
    }

    public static String getUsercode() {
        return USERCODE.get();
    }

    public static void setUsercode(String usercode) {
        USERCODE.set(usercode);
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    /**
     * Removes rather than sets null, so a pooled thread that serves the next request starts with
     * no values left from the previous one.
     */
    public static void reset() {
        TENANTID.remove();
        USERID.remove();
        USERCODE.remove();
        TOKEN.remove();
    }
}
