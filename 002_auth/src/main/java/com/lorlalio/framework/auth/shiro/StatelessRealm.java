/*
 * Shiro realm that handles only StatelessToken. It takes the token's user id as the principal and
 * the token string as the credential, and grants no roles or permissions; the online check happens
 * in StatelessAuthcFilter before login.
 */
package com.lorlalio.framework.auth.shiro;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Accepts the token of a session that StatelessAuthcFilter has already found online.
 */
public class StatelessRealm extends AuthorizingRealm {

    @Override
    public boolean supports(AuthenticationToken token) {
        // Any other token type is not handled here.
        return token instanceof StatelessToken;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The stored credential is the token's own credential, so Shiro's default equality matcher
        // always accepts it.
        return new SimpleAuthenticationInfo(token.getPrincipal(), token.getCredentials(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Empty, so any role or permission check on these subjects fails.
        return new SimpleAuthorizationInfo();
    }

    /**
     * The user id and the session token of one request.
     */
    public static class StatelessToken implements AuthenticationToken {

        private static final long serialVersionUID = 1L;

        private final String userId;

        private final String token;

        public StatelessToken(String userId, String token) {
            this.userId = userId;
            this.token = token;
        }

        @Override
        public Object getPrincipal() {
            return userId;
        }

        @Override
        public Object getCredentials() {
            return token;
        }
    }
}
