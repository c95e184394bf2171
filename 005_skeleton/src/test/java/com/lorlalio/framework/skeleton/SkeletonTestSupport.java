/*
 * Base class for the service's integration tests. It starts the Spring Boot application on a fixed
 * port and runs an in-process HTTP server, PEER, that answers the outside services the application
 * calls. PEER records each request in CALLS and answers from ROUTES, keyed by path, so a test
 * registers a route before triggering the outbound call and reads CALLS afterwards. Dynamic
 * properties point the base host and the OpenID endpoints at PEER before the context starts. send,
 * get and post call the application itself.
 */
package com.lorlalio.framework.skeleton;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The skeleton service started as the README starts it, on port 18080, with its HTTP peers
 * (identity, token, push, OpenID issuer) served by PEER on 127.0.0.1.
 */
@SpringBootTest(classes = SkeletonApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=18080", "http.valid.mode=true", "extend.field.mode=true"})
public abstract class SkeletonTestSupport {

    /** A request the peer received: method, path with query, headers and body. */
    public record PeerCall(String method, String uri, Map<String, List<String>> headers, String body) {
        /**
         * Header names are matched ignoring case, and only the first value is returned; the result
         * is null when the header is absent.
         */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }
    }

    // Static and concurrent because PEER's handler reads these on server threads while tests write
    // them; entries stay across tests in the same JVM until removed.
    public static final Map<String, Function<PeerCall, String>> ROUTES = new ConcurrentHashMap<>();
    public static final List<PeerCall> CALLS = new CopyOnWriteArrayList<>();
    public static final HttpServer PEER;

    static {
        try {
            // Port 0 lets the system choose a free port, and a backlog of 0 uses the system
            // default.
            PEER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PEER.createContext("/", exchange -> {
            PeerCall call = new PeerCall(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            CALLS.add(call);
            // Routes match on the path only, so query strings don't change which route answers.
            Function<PeerCall, String> route = ROUTES.get(exchange.getRequestURI().getPath());
            byte[] body = (route == null ? "" : route.apply(call)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // A missing route gives 404. An empty body is sent with length -1, which HttpServer
            // takes to mean no response body.
            exchange.sendResponseHeaders(route == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Started in the static initializer so it is already listening when Spring asks peerUrl
        // for the dynamic properties.
        PEER.start();
    }

    public static String peerUrl() {
        return "http://127.0.0.1:" + PEER.getAddress().getPort() + "/";
    }

    // Spring calls these suppliers while building the context, after the static block has started
    // PEER and fixed its port.
    @DynamicPropertySource
    static void peerSettings(DynamicPropertyRegistry registry) {
        registry.add("common.env.base-host", SkeletonTestSupport::peerUrl);
        registry.add("ejc.openid.issuer", () -> peerUrl() + "issuer");
        registry.add("ejc.openid.token-url", () -> peerUrl() + "oauth/token");
        registry.add("ejc.openid.api-hr-host-url", () -> peerUrl() + "hr");
        registry.add("ejc.openid.open-api-client-secret", () -> "hr-secret");
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    // Extra headers are given as alternating names and values, e.g. "Origin", url. A null body
    // sends none while Content-Type is still set to JSON.
    protected HttpResponse<String> send(String method, String path, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            // A new client per call keeps requests from sharing connections; IO and interrupt
            // failures become unchecked so tests need no throws clause.
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected JSONObject post(String path, String body, String... headers) {
        // The status is discarded; only the body parsed as a JSON object is returned.
        return JSONObject.parseObject(send("POST", path, body, headers).body());
    }

    protected JSONObject get(String path, String... headers) {
        return JSONObject.parseObject(send("GET", path, null, headers).body());
    }

    /** Drops and makes a table of bills: BaseEntity's columns and the given ones. */
    protected void billTable(String name, String extraColumns) {
        // Name and columns are joined into the DDL text, so extraColumns must begin with a comma,
        // e.g. ", amount decimal(10,2)", or be empty.
        jdbcTemplate.execute("drop table if exists " + name);
        jdbcTemplate.execute("create table " + name + " (id bigint primary key, tenant_id bigint, create_user_code varchar(50),"
                + " create_time datetime, update_user_code varchar(50), update_time datetime, bill_state int,"
                + " dr int default 0, sync_es_flag int, version int" + extraColumns + ")");
    }
}
