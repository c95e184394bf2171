/*
 * Tests HttpTookit against a local HTTP server that echoes each request's method, raw query,
 * selected headers and body. It also tests DESUtils through an environment handed to Utils, first
 * without the key and then with it.
 */
package com.lorlalio.framework.core.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

class HttpTookitAndDESUtilsTest {

    static HttpServer server;
    static String url;

    @BeforeAll
    static void startPeer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back when building url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            // The echo line has a fixed order (method, query, token, cookie, x, type, body), which
            // lets the assertions match it with startsWith and endsWith.
            String echo = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " token=" + ex.getRequestHeaders().getFirst("ejc-token")
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie") + " x=" + ex.getRequestHeaders().getFirst("x")
                    + " type=" + ex.getRequestHeaders().getFirst("Content-Type") + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            // Answers with status 500 on purpose: the helpers still return the body, which shows
            // that they ignore the status.
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stopPeer() {
        server.stop(0);
    }

    @Test
    void requestsCarryParamsHeadersAndBodiesAndAnswerTheBody() throws Exception {
        MockHttpServletRequest incoming = new MockHttpServletRequest();
        incoming.addHeader("ejc-token", "t1");
        incoming.addHeader("Cookie", "a=b");
        // The header and cookie come from the mock incoming request; the parameter "x y" arrives
        // as the raw query q=x+y.
        assertThat(HttpTookit.get(url, Map.of("q", "x y"), incoming)).startsWith("GET q=x+y token=t1 cookie=a=b");

        // The custom header x and the JSON content type are both echoed, and the body arrives
        // unchanged at the end of the echo line.
        assertThat(HttpTookit.postByJson(url, "{\"a\":1}", Map.of("x", "1"), 1000, 1000))
                .contains("x=1").contains("type=application/json").endsWith("body={\"a\":1}");

        String multipart = HttpTookit.postFiles(url, Map.of("kind", "scan"), null,
                Map.of("file", Map.of("a.txt", new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)))), 1000, 1000);
        // The multipart body is echoed raw, so the part headers and the file content show up as
        // text inside it.
        assertThat(multipart).contains("type=multipart/form-data").contains("name=\"file\"; filename=\"a.txt\"").contains("content")
                .contains("name=\"kind\"");
    }

    @Test
    void settingsAreDecryptedOnlyWithTheKey() throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        // Utils keeps a reference to this same environment object, so the property source added
        // below is seen by later decrypt calls.
        new Utils().postProcessEnvironment(environment, null);
        // No key is set yet, so decrypt fails on the blank-key check before it decodes anything.
        assertThatThrownBy(() -> DESUtils.decrypt("anything")).isInstanceOf(GeneralSecurityException.class);

        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of("common.des.key", "k3y-for-tests")));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Encrypts with the same algorithm, mode and padding as DESUtils; only the first 8 key
        // bytes count.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("k3y-for-tests".getBytes())));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("redis-pass".getBytes(StandardCharsets.UTF_8)));
        assertThat(DESUtils.decrypt(encrypted)).isEqualTo("redis-pass");
        // Spaces are not Base64 characters, so decoding fails and the IllegalArgumentException
        // comes back as a GeneralSecurityException.
        assertThatThrownBy(() -> DESUtils.decrypt("not des text")).isInstanceOf(GeneralSecurityException.class);
    }
}
