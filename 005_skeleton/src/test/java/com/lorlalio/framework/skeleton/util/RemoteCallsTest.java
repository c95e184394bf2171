/*
 * Exercises the remote-call helpers against routes that peers() registers before each test. The
 * enterprise lookup gives host, appId and secret. The token route hands out T1, T2 and so on. The
 * echo route reflects token, URI and body back, and the expiring route rejects the token T-old.
 * Each test starts with no recorded calls, a zero token counter and no cached token, so the first
 * helper call must look up the enterprise and fetch a token. The tests cover token caching and its
 * expiry, refetching and retrying on an expired-token reply, the HR bearer token cached under the
 * Basic credentials, and the OpenID login redirect.
 */
package com.lorlalio.framework.skeleton.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeParameter;
import com.lorlalio.framework.openidclient.openapi.service.IZtjOpenApiService;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Calls to the identity, open API, HR and OpenID peers, all served by PEER.
 */
class RemoteCallsTest extends SkeletonTestSupport {

    /**
     * Redis key the helpers are expected to cache the open API token under; its suffix matches the
     * dataAppId that the enterprise route returns.
     */
    private static final String TOKEN_KEY = "EachLink-Open-Api-Access-Token-app1";

    @Autowired
    private OpenApiHttpTools openApiHttpTools;

    @Autowired
    private EjcCloudApiHttpTools ejcCloudApiHttpTools;

    @Autowired
    private IZtjOpenApiService ztjOpenApiService;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Counts token fetches, and each token is named T plus this counter, so seeing T2 in an
     * assertion proves a second fetch happened.
     */
    private int tokens;

    @BeforeEach
    void peers() {
        CALLS.clear();
        tokens = 0;
        // Without this delete a token cached by an earlier test would be reused, and the T1 and
        // token-count assertions would fail.
        redisTemplate.delete(TOKEN_KEY);
        // dataHost points back at the peer, so business calls made after the lookup land on the
        // /biz routes registered below.
        ROUTES.put("/ejc-idm-web/enterprise/queryDetail", call ->
                "{\"code\":0,\"data\":{\"dataHost\":\"" + peerUrl() + "\",\"dataAppId\":\"app1\",\"dataAppSecret\":\"s1\"}}");
        // The counter is incremented before it is concatenated, so the first fetch yields T1 and
        // the second T2.
        ROUTES.put("/ejc-idm-web/auth/getAccessToken", call -> "{\"code\":0,\"data\":{\"querysucflag\":true,\"access_token\":\"T" + (++tokens) + "\"}}");
        ROUTES.put("/biz/echo", call -> {
            JSONObject echo = new JSONObject();
            echo.put("token", call.header("accessToken"));
            echo.put("uri", call.uri());
            echo.put("body", call.body());
            return echo.toJSONString();
        });
        // Answers the expiry text only for the token T-old and "fresh " plus the token otherwise,
        // so a helper that fetches a new token and retries ends with "fresh T1".
        ROUTES.put("/biz/expiring", call -> "T-old".equals(call.header("accessToken")) ? "access_token已过期！" : "fresh " + call.header("accessToken"));
    }

    /**
     * Fails the test on an unsuccessful response, then parses the data string as JSON.
     */
    private JSONObject data(CommonResponse<String> response) {
        assertThat(response.isSuccess()).isTrue();
        return JSONObject.parseObject(response.getData());
    }

    @Test
    void openApiCallsCarryACachedAccessToken() {
        // With null appId, secret and host the helper must resolve them itself, which is why the
        // first recorded call is the enterprise lookup and the second is the token fetch.
        JSONObject posted = data(openApiHttpTools.postByJson("sys1", null, null, null, "biz/echo", "{\"a\":1}"));
        assertThat(posted.getString("token")).isEqualTo("T1");
        assertThat(posted.getString("body")).isEqualTo("{\"a\":1}");
        assertThat(CALLS.get(0).uri()).isEqualTo("/ejc-idm-web/enterprise/queryDetail?id=sys1");
        assertThat(CALLS.get(1).uri()).contains("appId=app1").contains("secret=s1");
        assertThat(redisTemplate.opsForValue().get(TOKEN_KEY)).isEqualTo("T1");
        // The token is expected to live about 3000 seconds; the lower bound leaves ten seconds for
        // time passing between the write and this check.
        assertThat(redisTemplate.getExpire(TOKEN_KEY)).isBetween(2990L, 3000L);

        // Passes the credentials explicitly, so the cached T1 is reused and the map becomes the
        // query string q=1.
        JSONObject got = data(openApiHttpTools.getByJson("sys1", "app1", "s1", peerUrl(), "biz/echo", Map.of("q", "1")));
        assertThat(got.getString("token")).isEqualTo("T1");
        assertThat(got.getString("uri")).isEqualTo("/biz/echo?q=1");
        JSONObject file = data(openApiHttpTools.postWithFile("sys1", "app1", "s1", peerUrl(), "biz/echo", Map.of("kind", "scan"),
                Map.of("file", Map.of("scan.txt", new ByteArrayInputStream("file body".getBytes(StandardCharsets.UTF_8))))));
        assertThat(file.getString("body")).contains("filename=\"scan.txt\"").contains("file body").contains("scan");
        // Three calls shared a single fetch, so the cache was used.
        assertThat(tokens).isEqualTo(1);

        // A non-zero code from the lookup must fail both helpers for sys2, which has no
        // credentials passed in.
        ROUTES.put("/ejc-idm-web/enterprise/queryDetail", call -> "{\"code\":1}");
        assertThat(openApiHttpTools.postByJson("sys2", null, null, null, "biz/echo", "{}").isSuccess()).isFalse();
        assertThat(ejcCloudApiHttpTools.postByJson("sys2", null, null, null, "biz/echo", "{}").getMsg()).isEqualTo("查询企业配置信息失败！");
    }

    @Test
    void anExpiredTokenIsFetchedAnewAndTheCallSentOnceMore() {
        redisTemplate.opsForValue().set(TOKEN_KEY, "T-old");
        // The first attempt with T-old gets the expiry text; the helper fetches T1, resends the
        // call and replaces the cached value.
        assertThat(ejcCloudApiHttpTools.postByJson("sys1", null, null, null, "biz/expiring", "{}").getData()).isEqualTo("fresh T1");
        assertThat(redisTemplate.opsForValue().get(TOKEN_KEY)).isEqualTo("T1");
        redisTemplate.opsForValue().set(TOKEN_KEY, "T-old");
        // Restoring T-old checks the same retry on GET, and the second fetch gives T2.
        assertThat(ejcCloudApiHttpTools.getByJson("sys1", "app1", "s1", peerUrl(), "biz/expiring", Map.of()).getData()).isEqualTo("fresh T2");
        // No fetch happens here: the call carries the T2 that the retry cached.
        assertThat(data(ejcCloudApiHttpTools.postWithFile("sys1", "app1", "s1", peerUrl(), "biz/echo", Map.of(), Map.of()))
                .getString("token")).isEqualTo("T2");
    }

    @Test
    void theHrApiIsCalledWithACachedBearerToken() {
        // The test expects this Base64 of "skeleton:hr-secret" as both the Redis key and the Basic
        // header of the token request.
        String basic = Base64.getEncoder().encodeToString("skeleton:hr-secret".getBytes(StandardCharsets.UTF_8));
        redisTemplate.delete(basic);
        ROUTES.put("/oauth/token", call -> "{\"access_token\":\"HR1\",\"expires_in\":\"1000\"}");
        ROUTES.put("/hr/staff", call -> "{\"auth\":\"" + call.header("Authorization") + "\"}");
        OpenAPIInvokeParameter parameter = new OpenAPIInvokeParameter();
        parameter.invoke_method = "GET";
        parameter.apiUrl = "/staff";
        assertThat(JSONObject.parseObject(ztjOpenApiService.getHrOpenApi(parameter)).getString("auth")).isEqualTo("Bearer HR1");
        assertThat(CALLS.get(0).header("Authorization")).isEqualTo("Basic " + basic);
        assertThat(redisTemplate.opsForValue().get(basic)).isEqualTo("HR1");
        // expires_in 1000 is expected to be cached for about half of that, 500 seconds, with ten
        // seconds of slack.
        assertThat(redisTemplate.getExpire(basic)).isBetween(490L, 500L);

        redisTemplate.delete(basic);
        ROUTES.remove("/oauth/token");
        parameter.apiUrl = "/staff";
        // With no cached token and no token route, the call is expected to give null.
        assertThat(ztjOpenApiService.getHrOpenApi(parameter)).isNull();
    }

    @Test
    void theOpenIdLoginRedirectsToTheIssuer() {
        String issuer = peerUrl() + "issuer";
        ROUTES.put("/issuer/.well-known/openid-configuration", call -> "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\""
                + peerUrl() + "authorize\",\"token_endpoint\":\"" + peerUrl() + "token\",\"jwks_uri\":\"" + peerUrl() + "jwks\"}");
        HttpResponse<String> login = send("GET", "openid_connect_login?iss=" + issuer, null);

        assertThat(login.statusCode()).isEqualTo(302);
        URI location = URI.create(login.headers().firstValue("Location").orElseThrow());
        assertThat(location.getPath()).isEqualTo("/authorize");
        // Either scope order is accepted, since the order of the two scopes is not fixed.
        assertThat(location.getQuery()).contains("client_id=skeleton", "redirect_uri=http://127.0.0.1:18080/openid_connect_login",
                "response_type=code").containsPattern("scope=(openid\\+profile|profile\\+openid)");
        // An issuer other than the configured one is refused with 401, and the next line checks
        // that no discovery request went to it.
        assertThat(send("GET", "openid_connect_login?iss=" + peerUrl() + "other", null).statusCode()).isEqualTo(401);
        assertThat(CALLS).noneMatch(call -> call.uri().startsWith("/other"));
        assertThat(send("GET", "commonFields/queryFieldsByTableName?tableName=md_class&databaseName=test", null).statusCode()).isEqualTo(200);
    }
}
