package com.lorlalio.framework.auth.token;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.auth.session.SessionManager;
import com.lorlalio.framework.auth.session.SpringContextTools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads tokens issued by the sign-in service. A token is "&lt;processor id&gt;.&lt;payload&gt;": the
 * payload is the Base64 (URL alphabet) of a JSON object holding the processor's exacts
 * (tenantid, userId, userType, typeAlias) and any further fields, such as a nonce.
 */
public class TokenFactory {

    private static final Map<String, ITokenProcessor> PROCESSORS = new HashMap<>();

    public void setProcessors(List<ITokenProcessor> processors) {
        for (ITokenProcessor processor : processors) {
            PROCESSORS.put(processor.getId(), processor);
        }
    }

    /**
     * The token's processor and exacts; null for a token of no known form.
     */
    public static TokenInfo getTokenInfo(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        ITokenProcessor processor = PROCESSORS.get(token.substring(0, dot));
        if (processor == null) {
            return null;
        }
        try {
            JSONObject payload = JSONObject.parseObject(new String(
                    Base64.getUrlDecoder().decode(token.substring(dot + 1)), StandardCharsets.UTF_8));
            Map<String, String> exacts = new HashMap<>();
            for (String exact : processor.getExacts()) {
                exacts.put(exact, payload.getString(exact));
            }
            return new TokenInfo(processor, exacts);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static class TokenInfo {

        private final ITokenProcessor processor;

        private final Map<String, String> exacts;

        TokenInfo(ITokenProcessor processor, Map<String, String> exacts) {
            this.processor = processor;
            this.exacts = exacts;
        }

        public String getExact(String name) {
            return exacts.get(name);
        }

        /**
         * The timeout in seconds, 0 or less meaning never; for a processor whose timeout comes
         * from the database, the tenant's value from SessionManager.getUserExpr() when that gives
         * a positive one.
         */
        public int getIntegerExpr() {
            if (processor.isExprFromDb()) {
                try {
                    Integer userExpr = SpringContextTools.getBean("sessionMgr", SessionManager.class).getUserExpr();
                    if (userExpr != null && userExpr > 0) {
                        return userExpr;
                    }
                } catch (RuntimeException e) {
                    // no request or no answer: the processor's own timeout
                }
            }
            return processor.getExpr();
        }
    }
}
