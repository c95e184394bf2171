/*
 * Sends GET, JSON POST and multipart POST requests, and returns the response body as UTF-8 text.
 * Each public method builds its request and then calls execute, which sets the timeouts and
 * headers and runs the request on a new client. The overloads without timeouts use the default for
 * both connect and read. The GET overload that takes the incoming servlet request copies its token
 * header and cookies first.
 */
package com.lorlalio.framework.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Static HTTP helpers on Apache HttpClient; each returns the response body as UTF-8 text.
 */
public class HttpTookit {

    /**
     * In milliseconds, as RequestConfig expects, and used for both the connect timeout and the
     * socket read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * The same header name that StatelessAuthcFilter reads the token from, so a forwarded call
     * carries the caller's sign-in.
     */
    private static final String TOKEN_HEADER = "ejc-token";

    private HttpTookit() {
    }

    /**
     * Passes the incoming request's token header and cookies on.
     */
    public static String get(String url, Map<String, ?> params, HttpServletRequest request)
            throws IOException, GeneralSecurityException {
        Map<String, String> headers = new HashMap<>();
        // A null request, or one without these headers, simply sends no extra headers.
        if (request != null) {
            if (request.getHeader(TOKEN_HEADER) != null) {
                headers.put(TOKEN_HEADER, request.getHeader(TOKEN_HEADER));
            }
            if (request.getHeader("Cookie") != null) {
                headers.put("Cookie", request.getHeader("Cookie"));
            }
        }
        return get(url, params, headers);
    }

    public static String get(String url, Map<String, ?> params, Map<String, String> headers)
            throws IOException, GeneralSecurityException {
        return get(url, params, headers, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String get(String url, Map<String, ?> params, Map<String, String> headers, int connectTimeout,
            int readTimeout) throws IOException, GeneralSecurityException {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                // URIBuilder encodes each value as a form value; for example q="x y" becomes the
                // query q=x+y. A null value adds the name with no value.
                params.forEach((name, value) -> builder.addParameter(name, value == null ? null : String.valueOf(value)));
            }
            return execute(new HttpGet(builder.build()), headers, connectTimeout, readTimeout);
        } catch (URISyntaxException e) {
            // A malformed URL surfaces as an IOException, like any other transport failure.
            throw new IOException(e);
        }
    }

    public static String postByJson(String url, String json) throws IOException, GeneralSecurityException {
        return postByJson(url, json, null, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String postByJson(String url, String json, Map<String, String> headers, int connectTimeout,
            int readTimeout) throws IOException, GeneralSecurityException {
        HttpPost post = new HttpPost(url);
        // A null body is sent as an empty string; ContentType.APPLICATION_JSON also sets the UTF-8
        // charset.
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, headers, connectTimeout, readTimeout);
    }

    /**
     * Multipart POST: params as text fields; files by form field, then by file name.
     */
    public static String postFiles(String url, Map<String, String> params, Map<String, String> headers,
            Map<String, Map<String, InputStream>> files, int connectTimeout, int readTimeout)
            throws IOException, GeneralSecurityException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        if (params != null) {
            // Text parts are declared UTF-8, so non-ASCII field values survive.
            params.forEach((name, value) -> builder.addTextBody(name, value,
                    ContentType.create("text/plain", StandardCharsets.UTF_8)));
        }
        if (files != null) {
            // Outer key is the form field name and inner key the file name; one field can hold
            // several files, for example field "file" with "a.txt" sends name="file";
            // filename="a.txt". The streams are read only when the request is executed.
            files.forEach((field, named) -> named.forEach((fileName, in) ->
                    builder.addBinaryBody(field, in, ContentType.DEFAULT_BINARY, fileName)));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return execute(post, headers, connectTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout,
            int readTimeout) throws IOException {
        // Set on each request, so different calls can use different timeouts with the same default
        // client.
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (headers != null) {
            // setHeader replaces any header of the same name already on the request.
            headers.forEach(request::setHeader);
        }
        // A new client is created and closed for every call, so no connections are reused between
        // calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // The HTTP status is not checked: an error response's body comes back the same as a
            // success body, and a response without an entity gives null.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
