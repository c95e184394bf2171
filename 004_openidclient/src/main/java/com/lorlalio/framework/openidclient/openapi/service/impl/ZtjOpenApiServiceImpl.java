/*
 * Calls OpenAPI endpoints through one pooled Apache HttpClient, authenticating with a
 * client-credentials access token. getHrOpenApi reads the client id and secret from configuration.
 * getAccessToken returns a token cached in Redis or fetches a new one. execute then sends a GET or
 * POST with a Bearer header, returning the body on HTTP 200 and null otherwise. The client and
 * pool are built in the constructor and shared by all calls, a daemon thread prunes stale pooled
 * connections, and destroy stops that thread and closes the client.
 */
package com.lorlalio.framework.openidclient.openapi.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.openidclient.config.OpenIDClientConfig;
import com.lorlalio.framework.openidclient.exception.ApplicationRuntimeException;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeParameter;
import com.lorlalio.framework.openidclient.openapi.service.IZtjOpenApiService;
import com.lorlalio.framework.openidclient.utils.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class ZtjOpenApiServiceImpl implements IZtjOpenApiService {
    /**
     * Java runs the field initializers before this body, so the nulls given to gcm, httpClient and
     * idleThread are replaced here, and the final int limits are constants already in place. The
     * registry lets the pool open both plain and TLS sockets; the monitor thread is started last,
     * once the pool it watches exists.
     */
    public ZtjOpenApiServiceImpl(){
        logger.info("初始化ZtjOpenApiServiceImpl。。。。");
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();

        gcm = new PoolingHttpClientConnectionManager(registry);
        gcm.setMaxTotal(maxTotal); //连接池总并发连接数
        gcm.setDefaultMaxPerRoute(maxPerRoute); //单个路由最大并发连接数


        // These timeouts apply to every request sent through the client: 500 ms to connect, 500 ms
        // to lease a connection from the pool, and 2000 ms of socket silence while reading.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(connectRequestTimeout)
                .build();
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        httpClient = httpClientBuilder.setConnectionManager(gcm).setDefaultRequestConfig(requestConfig).build();
        idleThread = new IdleConnectionMonitorThread(gcm);
        idleThread.start();
        logger.info("初始化ZtjOpenApiServiceImpl。。。。完成！");
    }
    private static Logger logger = LoggerFactory.getLogger(ZtjOpenApiServiceImpl.class);
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private OpenIDClientConfig openIDClientConfig;

    private PoolingHttpClientConnectionManager gcm = null;
    private CloseableHttpClient httpClient = null;
    private IdleConnectionMonitorThread idleThread = null;
    /**
     * With maxTotal equal to maxPerRoute, a single host can take all 200 connections of the pool.
     */
    private final int maxTotal = 200;
    private final int maxPerRoute = 200; //单个路由默认200
    private final int connectTimeout = 500; //连接超时500ms
    private final int connectRequestTimeout = 500;
    private final int socketTimeout = 2000;

    /**
     * 获取access_token
     */
    private String getAccessToken(String appid,String secret){
        // The same Base64 of appid:secret serves both as the Redis key and as the HTTP Basic
        // credential, so tokens are cached per client pair.
        String key =appid+":"+secret;
        String code = Base64.encodeBase64String(key.getBytes(StandardCharsets.UTF_8));
        String accessToken = (String)redisTemplate.opsForValue().get(code);
        logger.info("redis----accessToken cached="+StringUtils.isNotBlank(accessToken));
        CloseableHttpResponse closeableHttpResponse = null;
        int statusCode=0;
        HttpEntity entity=null;
        // A blank cached value counts as a miss; only then is the token endpoint called.
        if(StringUtils.isBlank(accessToken)){
            Long start = System.currentTimeMillis();
            logger.info("start-to-get-accessToken-----");
            try{
                HttpGet httpget = new HttpGet(openIDClientConfig.getTokenUrl()+"?grant_type=client_credentials");

                httpget.addHeader("Content-Type",  "application/json");
                httpget.addHeader("Authorization", "Basic "+code);
                closeableHttpResponse = httpClient.execute(httpget);
                logger.info("get-accessToken-cost-{}",System.currentTimeMillis()-start);
                statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
                entity = closeableHttpResponse.getEntity();
                if(statusCode == 200 ){
                    String jsonString = EntityUtils.toString(entity, "utf-8");
                    if(StringUtils.isNotBlank(jsonString)){
                        JSONObject responseJson = JSON.parseObject(jsonString);
                        accessToken = responseJson.getString("access_token");
                        String expiresInText = responseJson.getString("expires_in");
                        // The token is cached 500 seconds shorter than its stated lifetime, so a
                        // cached token is not handed out right before it expires; for expires_in
                        // 7200 the Redis entry lives 6700 seconds. A missing or non-numeric
                        // expires_in makes parseInt throw, which the catch below absorbs.
                        Integer expiresIn = Integer.parseInt(expiresInText)-500;
                        redisTemplate.opsForValue().set(code, accessToken, expiresIn, TimeUnit.SECONDS);
                    }
                } else {
                    // This exception, like any other from the request or the parsing, is caught
                    // below and printed, so the caller sees no error, only the token value as it
                    // stood (null on a cache miss).
                    throw new RuntimeException("获取access_token失败");
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Closing the response releases its pooled connection on every path, including the
                // failing ones.
                IOUtils.closeQuietly(closeableHttpResponse);
            }
        }
        return accessToken;
    }

    /**
     * A body is attached only when the JSON text has non-whitespace content, so a null or blank
     * parameter sends a POST with no entity. Any exception while building is rethrown as
     * ApplicationRuntimeException.
     */
    private static HttpPost buildAPIInvokePost(String url, String apiInvokeJsonParameter,
                                               String accessToken) {
        try{

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Authorization", "Bearer "+accessToken);
            if(apiInvokeJsonParameter!=null && apiInvokeJsonParameter.trim().length()>0){
                StringEntity entity = new StringEntity(apiInvokeJsonParameter,"UTF-8");
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                httpPost.setEntity(entity);
            }
            return httpPost;
        }catch(Exception e){
            throw ApplicationRuntimeException.asApplicationRuntimeException(e);
        }

    }
    /**
     * Builds a body-less GET carrying the token as a Bearer Authorization header; any query string
     * must already be part of the URL.
     */
    private static HttpGet buildAPIInvokeGet(String url,
                                             String accessToken) {
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Authorization", "Bearer "+accessToken);
        return httpget;
    }
    /**
     * Sends one request with the given token and returns the response body on HTTP 200. A null
     * parameter object, method or URL throws ApplicationRuntimeException before any request is
     * made. An unsupported method, a non-200 status or an I/O failure is caught, logged and turned
     * into a null return.
     */
    public String execute(String accessToken, OpenAPIInvokeParameter apiInvokeParameter) {

        if(apiInvokeParameter==null){
            throw new ApplicationRuntimeException("API invoke Parameter Object cannot be null!");
        }


        String method = apiInvokeParameter.invoke_method;
        if (StringUtils.isEmpty(method)) {
            throw new ApplicationRuntimeException("API invoke method cannot be null!");
        }

        String apiFullUrl = apiInvokeParameter.apiUrl;

        if(StringUtils.isEmpty(apiFullUrl)){
            throw new ApplicationRuntimeException("API url cannot be null!");
        }

        String apiInvokeJsonParameter = apiInvokeParameter.apiRequestBodyJsonString;

        logger.info("start-to-call-api-----{}",apiFullUrl);

        Long start = System.currentTimeMillis();
        CloseableHttpResponse closeableHttpResponse = null;
        try {

            // The method match ignores case, so "post" and "Post" both take this branch.
            if("POST".equalsIgnoreCase(method)){
                HttpPost httpPost = buildAPIInvokePost(apiFullUrl, apiInvokeJsonParameter, accessToken);
                Map<String, String> extHttpHeaders = apiInvokeParameter.extHttpHeaders;
                if (extHttpHeaders != null && !extHttpHeaders.isEmpty()) {
                    Set<String> headerNameSet = extHttpHeaders.keySet();
                    Iterator<String> it = headerNameSet.iterator();
                    while (it.hasNext()) {
                        String headerName = it.next();
                        // setHeader replaces any header of the same name, so an extra
                        // Authorization entry overrides the Bearer token set by the builder.
                        httpPost.setHeader(headerName, extHttpHeaders.get(headerName));
                    }
                }
                closeableHttpResponse = httpClient.execute(httpPost);
            } else if("GET".equalsIgnoreCase(method)){
                HttpGet httpget = buildAPIInvokeGet(apiFullUrl, accessToken);
                Map<String, String> extHttpHeaders = apiInvokeParameter.extHttpHeaders;

                if (extHttpHeaders != null && !extHttpHeaders.isEmpty()) {
                    Set<String> headerNameSet = extHttpHeaders.keySet();
                    Iterator<String> it = headerNameSet.iterator();
                    while (it.hasNext()) {
                        String headerName = it.next();
                        httpget.setHeader(headerName, extHttpHeaders.get(headerName));
                    }
                }
                closeableHttpResponse = httpClient.execute(httpget);
                logger.info("call-api-{}-cost-{}",apiFullUrl,System.currentTimeMillis()-start);
            } else {
                throw new RuntimeException("支持的请求类型（必须是POST或者GET）");
            }



            int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = closeableHttpResponse.getEntity();
            // Only exactly 200 counts as success; other 2xx codes such as 201 or 204 take the
            // error branch and end in a null return.
            if(statusCode ==200){
                String jsonString=null;
                try {
                    // Unlike getAccessToken, no charset is passed here, so the body is decoded by
                    // the charset rules of EntityUtils rather than as fixed UTF-8. A read failure
                    // is printed and null is returned.
                    jsonString = EntityUtils.toString(entity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonString;
            } else {
                // The error body is read for the log before throwing; the throw is caught just
                // below, so the caller gets null rather than an exception.
                logger.error("执行请求-{}异常：{}",apiFullUrl,null != entity ? EntityUtils.toString(entity) : "");
                throw new RuntimeException("执行请求"+apiFullUrl+"失败");
            }
        }catch(Exception e){
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse);
        }



        return null;
    }

    @Override
    public String getHrOpenApi(OpenAPIInvokeParameter apiInvokeParameter) {
        String appId = openIDClientConfig.getOpenidClientId();
        String secret =  openIDClientConfig.getOpenApiClientSecret();
        String accessToken = this.getAccessToken(appId,secret);

        if (StringUtils.isNotBlank(accessToken)) {
            String apiHrHostUrl = openIDClientConfig.getApiHrHostUrl();
            // apiUrl is treated as a path under the HR host and is rewritten in place on the
            // caller's object, so passing the same object again would prepend the host a second
            // time.
            apiInvokeParameter.apiUrl = apiHrHostUrl + apiInvokeParameter.apiUrl;
            return this.execute(accessToken, apiInvokeParameter);
        }
        return null;
    }

    /**
     * Stops the monitor thread and closes the client with its pool when the context closes.
     */
    @PreDestroy
    public void destroy() {
        idleThread.shutdown();
        IOUtils.closeQuietly(httpClient);
    }

    /**
     * Sweeps the shared pool every 2 seconds, closing connections the pool marks expired and those
     * idle for over 30 seconds. Being a daemon, it does not keep the JVM alive.
     */
    private class IdleConnectionMonitorThread extends Thread{

        private final HttpClientConnectionManager connMgr;
        private volatile boolean exitFlag = false;

        public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) {
            this.connMgr = connMgr;
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while(!exitFlag){
                synchronized(this){
                    try{
                        // Waiting on this object, rather than sleeping, lets shutdown's notify end
                        // the pause early.
                        wait(2000); //msec
                    }catch(InterruptedException ex){
                        ex.printStackTrace();
                    }
                }
                connMgr.closeExpiredConnections();
                connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
            }
        }

        public void shutdown(){
            // The flag is volatile so the loop sees it on its next check; notify wakes the thread
            // waiting in run, which makes one last sweep and then exits.
            exitFlag = true;
            synchronized(this){
                notify();
            }
        }
    }
}
