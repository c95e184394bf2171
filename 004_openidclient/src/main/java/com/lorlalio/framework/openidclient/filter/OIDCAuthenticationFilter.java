package com.lorlalio.framework.openidclient.filter;

/**
 * MITREid's OpenID Connect login filter, listening on the configured filter process URL.
 */
public class OIDCAuthenticationFilter extends org.mitre.openid.connect.client.OIDCAuthenticationFilter {

    public OIDCAuthenticationFilter(String filterProcessURL) {
        super();
        setFilterProcessesUrl(filterProcessURL);
    }
}
