/*
 * Drives OpenApiHttpClientUtil end to end against a JDK HttpServer on a free local port, which
 * plays both the token API and several business APIs. An in-memory AuthService supplies the host,
 * the API configurations and a per-host token cache. Each call resolves the host and API, takes a
 * cached token or fetches one with client credentials, sends the request and turns the answer into
 * an OpenAPIInvokeResult. The peer numbers its tokens tok1, tok2 and so on, so tests can count
 * token fetches and see which token was used.
 */
package com.lorlalio.framework.openidclient.openapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.openidclient.openapi.constants.AccessTokenCheckResult;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIAuthResult;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeParameter;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeResult;
import com.lorlalio.framework.openidclient.openapi.servicedef.IOpenAPIAuthorizeService;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIConfigVO;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIHostVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * OpenApiHttpClientUtil against a token API and business APIs served on 127.0.0.1.
 */
class OpenApiHttpClientUtilTest {

    /**
     * The component names equal the interface's getter names, so each record's generated accessors
     * implement IOpenAPIHostVO with no further code.
     */
    record Host(String getApp_key, String getSecret_key, String getIntranet_host_name, String getWlan_host_name,
                String getVendor, Integer getAccess_token_api_id) implements IOpenAPIHostVO {
    }

    record Api(String getApi_url, String getInvoke_method, String getParameter_type, String getResponse_data_type)
            implements IOpenAPIConfigVO {
    }

    /**
     * Keeps hosts, API configurations and tokens in maps that the tests fill and inspect directly;
     * both token lookups read the same map.
     */
    static class AuthService implements IOpenAPIAuthorizeService {
        final Map<String, IOpenAPIHostVO> hosts = new HashMap<>();
        final Map<Integer, IOpenAPIConfigVO> apis = new HashMap<>();
        final Map<String, OpenAPIAuthResult> tokens = new HashMap<>();

        public IOpenAPIHostVO getHostInfo(String hostID) { return hosts.get(hostID); }
        public IOpenAPIConfigVO getApiConfig(Integer apiID) { return apis.get(apiID); }
        public OpenAPIAuthResult getAccessTokenByHostID(String hostID) { return tokens.get(hostID); }
        public void cacheAccessToken(String hostID, OpenAPIAuthResult token) { tokens.put(hostID, token); }
        public void removeTokenInApiInvokeTokenMap(String hostID) { tokens.remove(hostID); }
        public AccessTokenCheckResult verifyAccessToken(String accessToken) { return null; }
        public OpenAPIAuthResult getToken(String hostID) { return tokens.get(hostID); }
    }

    static HttpServer server;
    /**
     * Handlers run on the server's thread while tests read from the test thread, hence a
     * concurrent list. It is static because the server outlives each test, and setUp clears it.
     */
    static final List<String> tokenRequests = new CopyOnWriteArrayList<>();
    AuthService service;

    /**
     * Sends the whole body with its exact length. A zero-length body goes out chunked, because
     * HttpExchange treats length 0 as unknown, and closing the exchange ends it.
     */
    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @BeforeAll
    static void startPeer() throws IOException {
        // Port 0 lets the system choose a free port, which setUp reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth2/token", ex -> {
            // Records the Authorization header and the form body of each token request, so tests
            // can assert the credentials that were sent.
            tokenRequests.add(ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The token is "tok" plus the number of requests so far, so the first request after a
            // clear gets tok1.
            answer(ex, 200, ("{\"access_token\":\"tok" + tokenRequests.size()
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/echo", ex -> {
            // Echoes what arrived (method, query, Authorization, api_vendor header, content type
            // and raw body), so tests can inspect the request the client built.
            JSONObject echo = new JSONObject();
            echo.put("method", ex.getRequestMethod());
            echo.put("query", ex.getRequestURI().getQuery());
            echo.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
            echo.put("vendor", ex.getRequestHeaders().getFirst("api_vendor"));
            echo.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            echo.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, 200, echo.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/bin", ex -> answer(ex, 200, new byte[] {1, 2, 3}));
        // Refuses "Bearer stale" with 401; any other token gets 200 with the X-Ext header it
        // received, which shows whether extra headers survive a retry.
        server.createContext("/api/401", ex -> answer(ex, "Bearer stale".equals(ex.getRequestHeaders().getFirst("Authorization")) ? 401 : 200,
                ("{\"ext\":\"" + ex.getRequestHeaders().getFirst("X-Ext") + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/expired", ex -> {
            // Works like /api/401, except that a stale token gets status 400 with error code 11000
            // in the body instead of a 401.
            boolean stale = "Bearer stale".equals(ex.getRequestHeaders().getFirst("Authorization"));
            answer(ex, stale ? 400 : 200, (stale ? "{\"errors\":[{\"code\":11000,\"message\":\"expired\"}]}"
                    : "{\"ext\":\"" + ex.getRequestHeaders().getFirst("X-Ext") + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/error", ex -> answer(ex, 400,
                "{\"errors\":[{\"code\":123,\"message\":\"bad\",\"detail\":\"why\"}]}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/empty", ex -> answer(ex, 500, new byte[0]));
        server.start();
    }

    @AfterAll
    static void stopPeer() {
        server.stop(0);
    }

    @BeforeEach
    void setUp() {
        tokenRequests.clear();
        // Built per test from the running server's port, so the intranet host points at the peer.
        // The WLAN host uses the reserved .invalid domain, which never resolves, and the calls
        // still succeed.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        service = new AuthService();
        // Host h1 has app key k, secret s, vendor yy and no token API ID of its own.
        service.hosts.put("h1", new Host("k", "s", host, "http://wlan.invalid", "yy", null));
        service.apis.put(199001, new Api("/oauth2/token", "POST", "form", "json"));
        service.apis.put(1, new Api("/api/echo", "POST", "json", "json"));
        service.apis.put(2, new Api("/api/echo", "POST", "form", "json"));
        service.apis.put(3, new Api("/api/echo", "GET", null, "json"));
        // This response type is padded with spaces, and API 9 has no response type at all. The
        // binary answer still comes back as raw bytes, and API 9's answer still parses as JSON.
        service.apis.put(4, new Api("/api/bin", "GET", null, " bin "));
        service.apis.put(5, new Api("/api/401", "POST", "json", "json"));
        service.apis.put(6, new Api("/api/expired", "POST", "json", "json"));
        service.apis.put(7, new Api("/api/error", "GET", null, "json"));
        service.apis.put(8, new Api("/api/empty", "GET", null, "json"));
        service.apis.put(9, new Api("/api/echo", "GET", null, null));
    }

    @Test
    void jsonPostFetchesTheTokenOnceAndCachesIt() {
        JSONObject body = new JSONObject();
        body.put("a", 1);
        // The first call finds no cached token, so it fetches one and then posts the JSON body.
        OpenAPIInvokeResult result = OpenApiHttpClientUtil.invokeAPI("h1", 1, body, service);

        assertThat(result.isSuccess()).isTrue();
        JSONObject echo = result.getJSONObjectResult();
        assertThat(echo.getString("method")).isEqualTo("POST");
        assertThat(echo.getString("auth")).isEqualTo("Bearer tok1");
        assertThat(echo.getString("vendor")).isEqualTo("yy");
        assertThat(echo.getString("type")).startsWith("application/json");
        assertThat(echo.getJSONObject("body").getInteger("a")).isEqualTo(1);
        // The client credentials go as HTTP Basic "k:s" in Base64, with
        // grant_type=client_credentials in the form body.
        assertThat(tokenRequests).containsExactly("Basic " + Base64.getEncoder().encodeToString("k:s".getBytes())
                + " grant_type=client_credentials");
        assertThat(service.tokens.get("h1").getAccessToken()).isEqualTo("tok1");

        // The second call reuses the cached tok1, so no further token request is made.
        OpenApiHttpClientUtil.invokeAPIWithBodyJsonString("h1", 1, "{}", service);
        assertThat(tokenRequests).hasSize(1);
    }

    @Test
    void formPostGetAndBinaryAnswers() {
        JSONObject form = OpenApiHttpClientUtil.invokeAPIWithBodyJsonString("h1", 2, "{\"a\":\"x y\"}", service).getJSONObjectResult();
        // The form body is URL-encoded, so the space in "x y" becomes +.
        assertThat(form.getString("body")).isEqualTo("a=x+y");
        assertThat(form.getString("type")).startsWith("application/x-www-form-urlencoded");

        JSONObject get = OpenApiHttpClientUtil.invokeAPI("h1", 3, "q=1", service).getJSONObjectResult();
        assertThat(get.getString("method")).isEqualTo("GET");
        assertThat(get.getString("query")).isEqualTo("q=1");

        // The binary answer comes back as exactly the three bytes served.
        assertThat(OpenApiHttpClientUtil.invokeAPI("h1", 4, (String) null, service).getBytesResultData()).containsExactly(1, 2, 3);
        assertThat(OpenApiHttpClientUtil.invokeAPI("h1", 9, "q=2", service).getJSONObjectResult().getString("query")).isEqualTo("q=2");
    }

    @Test
    void aRefusedTokenIsDroppedAndTheCallSentOnceMore() {
        // API 5 refuses the stale token with status 401, and API 6 with status 400 and an error
        // body; both must lead to the same recovery.
        for (int apiId : new int[] {5, 6}) {
            tokenRequests.clear();
            OpenAPIAuthResult stale = new OpenAPIAuthResult();
            stale.setAccessToken("stale");
            // A stale token is cached up front so that the first request is refused.
            service.tokens.put("h1", stale);

            OpenAPIInvokeResult result = OpenApiHttpClientUtil.invokeAPIWithBodyJsonString("h1", apiId, "{}", service, Map.of("X-Ext", "kept"));

            assertThat(result.isSuccess()).as("api %s", apiId).isTrue();
            assertThat(result.getJSONObjectResult().getString("ext")).isEqualTo("kept");
            // There is one token fetch per API: the stale token was dropped, tok1 was fetched, and
            // the call was sent again with its extra header.
            assertThat(tokenRequests).hasSize(1);
            assertThat(service.tokens.get("h1").getAccessToken()).isEqualTo("tok1");
        }
    }

    @Test
    void errorsBecomeErrorResults() {
        OpenAPIInvokeResult error = OpenApiHttpClientUtil.invokeAPI("h1", 7, (String) null, service);
        assertThat(error.isSuccess()).isFalse();
        // A 400 with an errors body becomes a failed result that carries the status and each
        // parsed error item.
        assertThat(error.getResponseHttpStatusCode()).isEqualTo(400);
        assertThat(error.getError().getErrors().get(0).getCode()).isEqualTo(123);
        assertThat(error.getError().getErrors().get(0).getDetail()).isEqualTo("why");
        assertThat(OpenApiHttpClientUtil.invokeAPI("h1", 8, (String) null, service).isSuccess()).isFalse();

        // An unknown host or API gives a failed result whose message names the unknown ID; the
        // result also records the host ID as its node ID.
        OpenAPIInvokeResult unknownHost = OpenApiHttpClientUtil.invokeAPI("nohost", 1, (String) null, service);
        assertThat(unknownHost.getError().getErrors().get(0).getMessage()).isEqualTo("Unknown HostID:nohost");
        assertThat(unknownHost.getNodeID()).isEqualTo("nohost");
        OpenAPIInvokeResult unknownApi = OpenApiHttpClientUtil.invokeAPI("h1", 99, (String) null, service);
        assertThat(unknownApi.getError().getErrors().get(0).getMessage()).isEqualTo("Unknown ApiID:99");
    }

    @Test
    void fileUploadSendsTheStreamAsTheBody() {
        // Prepares the call to API 1 for host h1, and the stream is then posted as the raw body. A
        // token is fetched along the way, the first in this test, hence Bearer tok1.
        OpenAPIInvokeParameter parameter = OpenApiHttpClientUtil.prepareApiInvoke(service, "h1", 1, null, null, true);
        OpenAPIInvokeResult result = OpenApiHttpClientUtil.executeFileUpload(parameter,
                new ByteArrayInputStream("file content".getBytes(StandardCharsets.UTF_8)));

        assertThat(result.isSuccess()).isTrue();
        // The echo shows the stream's bytes were sent unchanged as the body.
        assertThat(result.getJSONObjectResult().getString("body")).isEqualTo("file content");
        assertThat(result.getJSONObjectResult().getString("auth")).isEqualTo("Bearer tok1");
    }
}
