/*
 * Carries one access token as the token API returned it, with its token type and expiry value, so
 * the client can cache it per host and reuse it.
 */
package com.lorlalio.framework.openidclient.openapi.helper;

/**
 * An access token from the token API, with its type and its lifetime (expires_in).
 */
public class OpenAPIAuthResult {

    /**
     * Sent in the Authorization header as "Bearer " followed by this value.
     */
    protected String accessToken;

    protected String tokenType;

    protected Long expired_ts;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpired_ts() {
        return expired_ts;
    }

    public void setExpired_ts(Long expired_ts) {
        this.expired_ts = expired_ts;
    }
}
