/*
 * Checks that TokenFactory splits a token at its first dot, picks the processor and reads only its
 * exacts from the payload. It also checks the timeout fallback and that each malformed token gives
 * null.
 */
package com.lorlalio.framework.auth.token;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenFactoryTest {

    private static DefaultTokenProcessor processor(String id, int expr, boolean exprFromDb) {
        DefaultTokenProcessor processor = new DefaultTokenProcessor();
        processor.setId(id);
        processor.setExpr(expr);
        processor.setExprFromDb(exprFromDb);
        // Both processors declare only tenantid and userId, so any other payload field is dropped.
        processor.setExacts(List.of("tenantid", "userId"));
        return processor;
    }

    private static String payload(String json) {
        // Unpadded URL-alphabet Base64; the URL decoder in TokenFactory accepts the missing
        // padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aTokenNamesItsProcessorAndCarriesItsExacts() {
        // Registration goes into a static map, so these processors stay visible to the static
        // getTokenInfo calls below.
        new TokenFactory().setProcessors(List.of(processor("t-web", 1800, false), processor("t-db", 900, true)));

        TokenFactory.TokenInfo info = TokenFactory.getTokenInfo("t-web." + payload("{\"tenantid\":\"3\",\"userId\":\"9\",\"extra\":\"x\"}"));
        assertThat(info.getExact("userId")).isEqualTo("9");
        assertThat(info.getExact("tenantid")).isEqualTo("3");
        // "extra" is in the payload but not in the exacts, so it is not kept.
        assertThat(info.getExact("extra")).isNull();
        assertThat(info.getIntegerExpr()).isEqualTo(1800);
        // When the database lookup fails or gives no positive value, the processor's own 900
        // seconds comes back.
        assertThat(TokenFactory.getTokenInfo("t-db." + payload("{}")).getIntegerExpr()).isEqualTo(900);

        assertThat(TokenFactory.getTokenInfo(null)).isNull();
        assertThat(TokenFactory.getTokenInfo("no-dot")).isNull();
        assertThat(TokenFactory.getTokenInfo("unknown." + payload("{}"))).isNull();
        // "%%%" is not Base64, so the decoder throws and getTokenInfo returns null.
        assertThat(TokenFactory.getTokenInfo("t-web.%%%")).isNull();
        // The payload decodes but is not JSON; the parser's runtime exception is caught and gives
        // null.
        assertThat(TokenFactory.getTokenInfo("t-web." + payload("not json"))).isNull();
    }
}
