/*
 * Integration tests of token sessions held in Redis, run against a local Redis on the default port
 * with an expiry setting of 60 and one anonymous path. Each test seeds session hashes directly
 * with Jedis, keyed by SESSION_PREFIX plus the user id with one field per token. It then drives
 * SessionManager or the HTTP handlers and checks the hash, the responses and the calls PEER
 * received. Sessions are aged by writing an old currentTs, so expiry is tested without waiting.
 * The after-each hook resets thread-bound state and the mutex switches because SessionManager is a
 * shared bean.
 */
package com.lorlalio.framework.skeleton.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.auth.EjcAuthConfiguration;
import com.lorlalio.framework.auth.session.SessionManager;
import com.lorlalio.framework.auth.session.UserContext;
import com.lorlalio.framework.auth.token.DefaultTokenProcessor;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.skeleton.SkeletonApplication;
import com.lorlalio.framework.skeleton.SkeletonTestSupport;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.nosql.redis.pool.JedisPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * The service with token sessions in Redis (ejc.shiro.redisSessionUrl set); the identity and push
 * services are PEER.
 */
@SpringBootTest(classes = SkeletonApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"ejc.shiro.redis-session-url=direct://127.0.0.1:6379?poolSize=8&poolName=authtest", "ejc.shiro.expr=60",
                "ejc.shiro.filter-chain-definitions.anons=/commonQuery/extFieldsModeOpen"})
class AuthSessionTest extends SkeletonTestSupport {

    @Autowired
    private SessionManager sessionMgr;

    @Autowired
    private DefaultTokenProcessor webTokenProcessor;

    // A new connection per test instance, which JUnit creates for each test method; the after-each
    // hook closes it.
    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    // Builds a token from the processor name, a dot and the unpadded base64url of a JSON payload
    // with tenant 5, the user id and a nonce. The nonce keeps tokens of one user and processor
    // distinct, and no signature is added.
    static String token(String processor, long userId, String nonce) {
        String payload = "{\"tenantid\":\"5\",\"userId\":\"" + userId + "\",\"userType\":\"1\",\"typeAlias\":\"a\",\"nonce\":\"" + nonce + "\"}";
        return processor + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }

    private void session(long userId, String token, long ageMillis, String channel) {
        JSONObject context = new JSONObject();
        context.put("userId", userId);
        context.put("userCode", "user" + userId);
        context.put("tenantId", 5L);
        context.put("customerChannel", channel);
        // currentTs is the last-activity time in milliseconds. Subtracting ageMillis makes the
        // session look idle that long: 120_000 is two minutes, which the tests treat as expired,
        // while 30_000 still validates.
        context.put("currentTs", String.valueOf(System.currentTimeMillis() - ageMillis));
        // Writes straight into the hash so the test controls the stored context exactly, without
        // going through registration.
        jedis.hset(SessionManager.SESSION_PREFIX + userId, token, context.toJSONString());
    }

    private void bindRequest(String userAgent) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("user-agent", userAgent);
        // Binds a request to the current thread so SessionManager can read its user agent, as it
        // would during a real call.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @BeforeEach
    void clean() {
        CALLS.clear();
        // Clears both test users' session hashes and the mutex flag key so earlier runs don't leak
        // into this one.
        jedis.del(SessionManager.SESSION_PREFIX + 101, SessionManager.SESSION_PREFIX + 102, "sessionMutexFromKey");
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
        InvocationInfoProxy.reset();
        // The mutex switches live on the shared bean; leaving them on would change the outcome of
        // other tests.
        sessionMgr.setSessionMutex(false);
        sessionMgr.setSessionMutexFromDb(false);
        jedis.close();
    }

    @Test
    void onlyOnlineSessionsReachTheHandlers() {
        // With no token the request is refused with 401, and data carries the login URL built from
        // the base host.
        HttpResponse<String> none = send("GET", "test/invocation", null);
        assertThat(none.statusCode()).isEqualTo(401);
        assertThat(JSONObject.parseObject(none.body()).getString("data")).isEqualTo(peerUrl() + "portal/sso/login?sysid=icop");
        assertThat(send("GET", "test/invocation", null, "ejc-token", "not-a-token").statusCode()).isEqualTo(401);
        // A session idle for two minutes is treated as expired, so its token is refused.
        String expired = token("web", 101, "old");
        session(101, expired, 120_000, null);
        assertThat(send("GET", "test/invocation", null, "ejc-token", expired).statusCode()).isEqualTo(401);

        String live = token("web", 101, "live");
        session(101, live, 0, null);
        JSONObject invocation = get("test/invocation", "ejc-token", live).getJSONObject("data");
        assertThat(invocation.getLong("tenantId")).isEqualTo(5L);
        assertThat(invocation.getLong("userId")).isEqualTo(101L);
        assertThat(invocation.getString("userCode")).isEqualTo("user101");
        // The same token is also accepted from a cookie of the same name, and the handler sees it
        // as the invocation token.
        assertThat(get("test/invocation", "Cookie", "ejc-token=" + live).getJSONObject("data").getString("token")).isEqualTo(live);

        // The configured anonymous path passes without a token; the no_auth path gets past
        // authentication and answers 404 because nothing handles it.
        assertThat(send("POST", "commonQuery/extFieldsModeOpen", "{}").statusCode()).isEqualTo(200);
        assertThat(send("GET", "no_auth/anything", null).statusCode()).isEqualTo(404);
    }

    @Test
    void registeringPrunesOrUnderMutexEndsTheOtherSessions() throws Exception {
        String old = token("web", 102, "old");
        String lasting = token("ma", 102, "lasting");
        // Two stale sessions of user 102, one from processor web and one from ma.
        session(102, old, 120_000, null);
        session(102, lasting, 120_000, null);
        String fresh = token("web", 102, "fresh");
        // Registering a fresh web token prunes the expired web session but keeps the ma one. The
        // currentTs of 1 passed in is replaced with the current time.
        sessionMgr.registOnlineSession("102", "{\"userCode\":\"user102\",\"currentTs\":\"1\"}", fresh, webTokenProcessor);
        Map<String, String> sessions = sessionMgr.getUserSessionMap(102L);
        assertThat(sessions).containsOnlyKeys(lasting, fresh);
        assertThat(JSONObject.parseObject(sessions.get(fresh)).getLong("currentTs")).isGreaterThan(1L);

        ROUTES.put("/ejc-webpush/event/batchSend", call -> "{\"code\":0}");
        bindRequest("Mozilla/5.0 (Windows NT 10.0)");
        // The mutex is read from Redis: with the flag key set, registering ends every other
        // session and pushes a sessionMutex event naming the ended tokens.
        sessionMgr.setSessionMutexFromDb(true);
        jedis.set("sessionMutexFromKey", "true");
        String other = token("web", 102, "other");
        sessionMgr.registOnlineSession("102", null, other, webTokenProcessor);
        assertThat(sessionMgr.getUserSessionMap(102L)).containsOnlyKeys(other);
        // The push arrives asynchronously, so the test polls up to 50 times at 100 ms, five
        // seconds at most.
        for (int i = 0; i < 50 && CALLS.isEmpty(); i++) {
            Thread.sleep(100);
        }
        JSONObject push = JSONObject.parseObject(CALLS.get(0).body());
        assertThat(CALLS.get(0).uri()).isEqualTo("/ejc-webpush/event/batchSend");
        assertThat(push.getJSONArray("tokens")).containsExactlyInAnyOrder(lasting, fresh);
        assertThat(push.getString("type")).isEqualTo("sessionMutex");

        // With the flag key gone, the tenant's multi-login setting is fetched from PEER; answering
        // true lets the phone session join the existing one.
        jedis.del("sessionMutexFromKey");
        ROUTES.put("/ejc-idm-web/tenant/getMultiLogin", call -> "{\"code\":\"0\",\"data\":\"true\"}");
        bindRequest("Mozilla/5.0 (iPhone)");
        String phone = token("web", 102, "phone");
        sessionMgr.registOnlineSession("102", null, phone, webTokenProcessor);
        assertThat(sessionMgr.getUserSessionMap(102L)).containsOnlyKeys(other, phone);
        assertThat(CALLS).anyMatch(call -> call.uri().startsWith("/ejc-idm-web/tenant/getMultiLogin"));
    }

    @Test
    void validationSlidesRefusesOrKeepsAccordingToTheSession() {
        String live = token("web", 101, "live");
        // Thirty seconds idle is within expiry, so validation succeeds and moves currentTs forward
        // to now.
        session(101, live, 30_000, null);
        assertThat(sessionMgr.validateOnlineSession("101", live)).isTrue();
        assertThat(JSONObject.parseObject(jedis.hget(SessionManager.SESSION_PREFIX + 101, live)).getLong("currentTs"))
                .isGreaterThan(System.currentTimeMillis() - 5_000);

        String expired = token("web", 101, "expired");
        session(101, expired, 120_000, null);
        // An expired session is refused, and its field is removed from the hash.
        assertThat(sessionMgr.validateOnlineSession("101", expired)).isFalse();
        assertThat(jedis.hexists(SessionManager.SESSION_PREFIX + 101, expired)).isFalse();

        // Sessions with this customer channel, or any session while the mutex switch is on, are
        // kept despite their age.
        String dingding = token("web", 101, "dingding");
        session(101, dingding, 120_000, "dingding_channel");
        assertThat(sessionMgr.validateOnlineSession("101", dingding)).isTrue();
        String mutex = token("web", 101, "mutex");
        session(101, mutex, 120_000, null);
        sessionMgr.setSessionMutex(true);
        assertThat(sessionMgr.validateOnlineSession("101", mutex)).isTrue();
        sessionMgr.setSessionMutex(false);

        String lasting = token("ma", 101, "lasting");
        // Idle for 999_999_999 ms, about eleven and a half days, the ma session still validates,
        // so its age is not checked.
        session(101, lasting, 999_999_999, null);
        assertThat(sessionMgr.validateOnlineSession("101", lasting)).isTrue();
        // A token with no field in the hash is refused.
        assertThat(sessionMgr.validateOnlineSession("101", token("web", 101, "unknown"))).isFalse();

        assertThat(sessionMgr.validateOnlineByUserId("101")).isTrue();
        sessionMgr.delOnlineSession("101", live);
        assertThat(sessionMgr.getUserSessionMap(101L)).doesNotContainKey(live).containsKey(lasting);
        // Removing the whole hash leaves the user with no online session.
        sessionMgr.removeSessionCache(SessionManager.SESSION_PREFIX + 101);
        assertThat(sessionMgr.validateOnlineByUserId("101")).isFalse();
    }

    @Test
    void seedExpiryUserContextAndDevices() throws Exception {
        jedis.del(SessionManager.TOKEN_SEED);
        // Models a race in which the first seed read finds nothing while another node writes a
        // seed; findSeed must then adopt that stored value instead of its own.
        SessionManager otherNodeFirst = new SessionManager() {
            private boolean first = true;

            @Override
            public String getSeedValue(String key) {
                if (first) {
                    first = false;
                    jedis.set(key, "seed-of-another-node");
                    return null;
                }
                return super.getSeedValue(key);
            }
        };
        // Shares the bean's pool so the subclass talks to the same Redis.
        otherNodeFirst.setSessionJedisPool(sessionMgr.getSessionJedisPool());
        assertThat(otherNodeFirst.findSeed()).isEqualTo("seed-of-another-node").isEqualTo(jedis.get(SessionManager.TOKEN_SEED));
        jedis.del(SessionManager.TOKEN_SEED);
        String seed = sessionMgr.findSeed();
        // A generated seed is 64 characters, is stored under TOKEN_SEED and is returned unchanged
        // on later calls.
        assertThat(seed).hasSize(64).isEqualTo(jedis.get(SessionManager.TOKEN_SEED)).isEqualTo(sessionMgr.findSeed());

        // The user expiry comes from PEER; a non-zero code in its answer makes getUserExpr return
        // null.
        ROUTES.put("/ejc-idm-web/tenant/getUserExpr", call -> "{\"code\":\"0\",\"data\":1800}");
        bindRequest("Mozilla/5.0");
        assertThat(sessionMgr.getUserExpr()).isEqualTo(1800);
        ROUTES.put("/ejc-idm-web/tenant/getUserExpr", call -> "{\"code\":\"1\"}");
        assertThat(sessionMgr.getUserExpr()).isNull();

        String live = token("web", 101, "context");
        session(101, live, 0, null);
        // getUserContext finds the session by the thread's user id and token, so both are set
        // first.
        InvocationInfoProxy.setUserid(101L);
        InvocationInfoProxy.setToken(live);
        UserContext context = sessionMgr.getUserContext();
        assertThat(context.getUserCode()).isEqualTo("user101");
        context.setCustomerChannel("weixinee_channel");
        // updateUserContext writes the change back to the hash, as the fresh read shows.
        sessionMgr.updateUserContext(context);
        assertThat(sessionMgr.getUserContext().getCustomerChannel()).isEqualTo("weixinee_channel");

        MockHttpServletRequest request = new MockHttpServletRequest();
        // No user agent means not a pad. A tablet user agent counts as a pad, and so does a
        // desktop agent with a req-agent header of Phone.
        assertThat(SessionManager.isPadDevice(request)).isFalse();
        request.addHeader("user-agent", "Mozilla/5.0 (iPad; CPU OS 17_0)");
        assertThat(SessionManager.isPadDevice(request)).isTrue();
        MockHttpServletRequest desktop = new MockHttpServletRequest();
        desktop.addHeader("user-agent", "Mozilla/5.0 (X11; Linux)");
        assertThat(SessionManager.isPadDevice(desktop)).isFalse();
        desktop.addHeader("req-agent", "Phone");
        assertThat(SessionManager.isPadDevice(desktop)).isTrue();
    }

    @Test
    void theSessionPoolTakesThePasswordAsGivenWhenItCannotBeDecrypted() {
        EjcAuthConfiguration configuration = new EjcAuthConfiguration();
        configuration.setRedisSessionUrl("direct://127.0.0.1:6379?poolSize=2&poolName=plain");
        // A URL without a password gives a working pool. A password that can't be decrypted is
        // sent as written, and the server rejects the AUTH made with it.
        JedisPool plain = configuration.getRedisPoolFactory();
        try (Jedis connection = plain.getResource()) {
            assertThat(connection.ping()).isEqualTo("PONG");
        } finally {
            plain.destroy();
        }
        configuration.setRedisSessionUrl("direct://127.0.0.1:6379?poolSize=2&poolName=secret&password=not-des-text");
        JedisPool withPassword = configuration.getRedisPoolFactory();
        try {
            assertThatThrownBy(withPassword::getResource).hasRootCauseInstanceOf(JedisDataException.class)
                    .hasStackTraceContaining("AUTH");
        } finally {
            withPassword.destroy();
        }
    }
}
