/*
 * Sends authenticated HTTP calls to configured remote APIs and turns each response into an
 * OpenAPIInvokeResult. Every invokeAPI overload fills in defaults and delegates to the
 * seven-argument invokeAPI. That method runs three steps in order. prepareApiInvoke resolves the
 * host, keys, API config and a bearer token; it fetches a token with getAccessToken and caches it
 * through the authorize service when none is cached. execute then sends a GET or POST, and
 * dealWithAPIInvokeHttpResponse reads the reply. If the first result fails as an expired token or
 * HTTP 401, the cached token is dropped and invokeAPI2 repeats preparation and sending once.
 */
package com.lorlalio.framework.openidclient.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.openidclient.exception.ApplicationRuntimeException;
import com.lorlalio.framework.openidclient.openapi.constants.OpenAPIStatusCodes;
import com.lorlalio.framework.openidclient.openapi.constants.OpenAPIURLConstants;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIAuthResult;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeParameter;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeResult;
import com.lorlalio.framework.openidclient.openapi.servicedef.IOpenAPIAuthorizeService;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIConfigVO;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIHostVO;
import com.lorlalio.framework.openidclient.utils.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class OpenApiHttpClientUtil {

    /**
     * Logs under the fixed category "api.invoke" rather than the class name, so logging
     * configuration must use that name to enable debug output for these calls.
     */
    protected static Logger logger = Logger.getLogger("api.invoke");

    /**
     * Framing line written before and after each request dump in debugApiInvoke.
     */
    public static final String Line_Content_Of_Separator = "-------------------------------------------------------------------------------------------------";

    /**
     * 构建HTTP Client
     *
     * @return
     */
    protected static CloseableHttpClient buildHttpClient() {
        // A fresh default client is built for every request and closed in the caller's finally
        // block, so no connection is reused from one call to the next.
        return HttpClients.createDefault();
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param jsonObject                   API调用的参数值
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, JSON jsonObject,
                                                IOpenAPIAuthorizeService apiAuthorizeService) {
        // The JSON is serialized here, before the delegate's try block, so a null jsonObject
        // throws instead of returning an error result. The call uses the intranet host name, no
        // query string and no extra headers.
        return invokeAPI(path_code, apiID, null, jsonObject.toJSONString(), apiAuthorizeService, true, null);
    }

    /**
     * 允许设置HTTP的额外HEADER值
     * @param path_code
     * @param apiID
     * @param jsonObject
     * @param apiAuthorizeService
     * @param extHttpHeaders
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, JSON jsonObject,
                                                IOpenAPIAuthorizeService apiAuthorizeService, Map<String, String> extHttpHeaders) {
        return invokeAPI(path_code, apiID, null, jsonObject.toJSONString(), apiAuthorizeService, true, extHttpHeaders);
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                      注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiRequestBodyJsonString   API调用的参数值
     * @return
     */
    public static OpenAPIInvokeResult invokeAPIWithBodyJsonString(String path_code, Integer apiID,
                                                                  String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService) {
        // The body string is passed through unchanged; a null or blank body leads to a POST
        // without an entity.
        return invokeAPI(path_code, apiID, null, apiRequestBodyJsonString, apiAuthorizeService, true, null);
    }

    /**
     * 允许设置HTTP的额外HEADER值
     * @param path_code
     * @param apiID
     * @param apiRequestBodyJsonString
     * @param apiAuthorizeService
     * @param extHttpHeaders
     * @return
     */
    public static OpenAPIInvokeResult invokeAPIWithBodyJsonString(String path_code, Integer apiID,
                                                                  String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService,
                                                                  Map<String, String> extHttpHeaders) {
        return invokeAPI(path_code, apiID, null, apiRequestBodyJsonString, apiAuthorizeService, true, extHttpHeaders);
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiInvokeQueryParameter   URL参数
     * @param apiRequestBodyJsonString  API调用的参数值
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService) {
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, apiRequestBodyJsonString, apiAuthorizeService, true, null);
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiInvokeQueryParameter   URL参数
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                IOpenAPIAuthorizeService apiAuthorizeService) {
        // The body is null here, so a POST goes out with no entity; a GET never uses the body
        // anyway.
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, null, apiAuthorizeService, true, null);
    }

    /**
     * Lets the caller choose the host name: false selects the host's WLAN host name instead of the
     * intranet one, for both the token request and the API URL.
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                IOpenAPIAuthorizeService apiAuthorizeService, boolean use_lan_address) {
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, null, apiAuthorizeService, use_lan_address, null);
    }

    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                IOpenAPIAuthorizeService apiAuthorizeService, Map<String, String> extHttpHeaders) {
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, null, apiAuthorizeService, true, extHttpHeaders);
    }

    /**
     * 调用API,允许设置扩展HTTP头部属性
     * @param path_code
     * @param apiID
     * @param apiInvokeQueryParameter
     * @param apiRequestBodyJsonString
     * @param apiAuthorizeService
     * @param extHttpHeaders
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService,
                                                Map<String, String> extHttpHeaders) {
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, apiRequestBodyJsonString, apiAuthorizeService, true, extHttpHeaders);
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiInvokeQueryParameter   URL参数
     * @param apiRequestBodyJsonString  API调用的参数值
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService, boolean use_lan_address) {
        return invokeAPI(path_code, apiID, apiInvokeQueryParameter, apiRequestBodyJsonString, apiAuthorizeService, use_lan_address, null);
    }

    /**
     * 调用API
     *
     * @param path_code
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiInvokeQueryParameter   URL参数
     * @param apiRequestBodyJsonString  API调用的参数值
     * @param apiAuthorizeService       API远程授权调用接口
     * @param use_lan_address
     * @param extHttpHeaders            扩展的HTTP头部属性
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI(String path_code, Integer apiID, String apiInvokeQueryParameter,
                                                String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService, boolean use_lan_address,
                                                Map<String, String> extHttpHeaders) {
        // Preparation can throw for unknown IDs, missing keys or a failed token fetch; the catch
        // below turns those into an error result tagged with path_code instead of an exception.
        try {
            OpenAPIInvokeParameter apiInvokeParameter = prepareApiInvoke(apiAuthorizeService, path_code, apiID,
                    apiInvokeQueryParameter, apiRequestBodyJsonString, use_lan_address);
            // Headers are set after preparation because prepareApiInvoke takes no header argument;
            // execute reads them from this field.
            apiInvokeParameter.extHttpHeaders = extHttpHeaders;
            OpenAPIInvokeResult apiInvokeResult = execute(apiInvokeParameter);
            if (logger.isDebugEnabled()) {
                logger.debug(">>>APIInvokeResultHttpStatusCode:"+apiInvokeResult.getResponseHttpStatusCode()+";Success:"+apiInvokeResult.isSuccess()+";NodeID:"+path_code);
            }
            // Retry only when the call failed and the result either flags an expired token or
            // carries status 401. Any other outcome, success or failure, is returned as is.
            // Example: a 500 is returned directly, while a 401 leads to one more attempt.
            if(!apiInvokeResult.isSuccess() && (apiInvokeResult.isAccessTokenExpired() || apiInvokeResult.getResponseHttpStatusCode() == 401)) {
                // The cached token is removed by the host it is cached under.
                apiAuthorizeService.removeTokenInApiInvokeTokenMap(path_code);
            }else {
                return apiInvokeResult;
            }

            /**
             * 如果第一次调用失败,可能是由于access_token已过期,清除内存中的access_token重新获取,
             * 然后再执行一次接口调用。
             */
            return invokeAPI2(path_code, apiID, apiInvokeQueryParameter, apiRequestBodyJsonString, apiAuthorizeService, use_lan_address, extHttpHeaders);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return OpenAPIInvokeResult.buildAPIInvokeResultFromException(e).setNodeID(path_code);
        }
    }

    /**
     * 再执行一次接口调用,不再重试;如果执行异常,返回异常结果。
     * @param hostID
     * @param apiID
     * @param apiInvokeQueryParameter
     * @param apiRequestBodyJsonString
     * @param apiAuthorizeService
     * @param use_lan_address
     * @param extHttpHeaders            扩展的HTTP头部属性
     * @return
     */
    public static OpenAPIInvokeResult invokeAPI2(String hostID, Integer apiID, String apiInvokeQueryParameter,
                                                 String apiRequestBodyJsonString, IOpenAPIAuthorizeService apiAuthorizeService, boolean use_lan_address,
                                                 Map<String, String> extHttpHeaders) {

        // prepareApiInvoke asks the service for the host's token again. If none is cached after
        // the removal, it fetches a new one before sending. The result is returned whatever it is,
        // so a call is attempted at most twice.
        try {
            OpenAPIInvokeParameter apiInvokeParameter = prepareApiInvoke(apiAuthorizeService, hostID, apiID,
                    apiInvokeQueryParameter, apiRequestBodyJsonString, use_lan_address);
            apiInvokeParameter.extHttpHeaders = extHttpHeaders;
            return execute(apiInvokeParameter);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return OpenAPIInvokeResult.buildAPIInvokeResultFromException(e).setNodeID(hostID);
        }
    }

    /**
     * 准备接口调用参数
     *
     * @param host_id
     * @param apiID                     注意:apiID 应该跟本地定义的API配置一致,否则会出错
     * @param apiInvokeQueryParameter   URL参数
     * @param apiRequestBodyJsonString  API调用的参数值
     * @param apiAuthorizeService       API远程授权调用接口
     * @return
     */
    public static OpenAPIInvokeParameter prepareApiInvoke(IOpenAPIAuthorizeService apiAuthorizeService,
                                                          String host_id, Integer apiID, String apiInvokeQueryParameter, String apiRequestBodyJsonString, boolean use_lan_address) {
        // A null host_id or apiID throws IllegalArgumentException, which the invokeAPI and
        // invokeAPI2 catch blocks turn into an error result.
        if (host_id == null) {
            throw new IllegalArgumentException("The parameter host_id cannot be null!");
        }
        if (apiID == null) {
            throw new IllegalArgumentException("The parameter ApiID cannot be null!");
        }
        /**
         * 被调用的第三方系统 主机信息
         */
        IOpenAPIHostVO apiHost = apiAuthorizeService.getHostInfo(host_id);
        if (apiHost == null) {
            throw new ApplicationRuntimeException("Unknown HostID:" + host_id);
        }

        // 从Host配置中取出APP_KEY和SECRET_KEY
        String app_key = apiHost.getApp_key();
        // Both keys are checked before the token cache is consulted, so blank keys fail the call
        // even when a cached token exists.
        if (app_key == null || app_key.trim().isEmpty()) {
            throw new ApplicationRuntimeException("App Key is Empty for Host:" + host_id);
        }
        String secret_key = apiHost.getSecret_key();
        if (secret_key == null || secret_key.trim().isEmpty()) {
            throw new ApplicationRuntimeException("Secret Key is Empty for Host:" + host_id);
        }

        /**
         * 被调用接口信息
         */
        IOpenAPIConfigVO apiConfig = apiAuthorizeService.getApiConfig(apiID);
        // An API config without a URL counts as unknown, since the URL is needed to build the full
        // address below.
        if (apiConfig == null || apiConfig.getApi_url() == null) {
            throw new ApplicationRuntimeException("Unknown ApiID:" + apiID);
        }

        /**
         * 获取API访问令牌
         */
        OpenAPIAuthResult apiAuthResult = apiAuthorizeService.getAccessTokenByHostID(host_id);
        // A null result from the cache means no token is held; only then is a token requested, and
        // the new one is cached under host_id for later calls.
        if (apiAuthResult == null) {
            Integer accessTokenAPIID = apiHost.getAccess_token_api_id();
            // An unset, zero or negative access-token API ID on the host falls back to the shared
            // default ID.
            if (accessTokenAPIID == null || accessTokenAPIID.intValue() <= 0) {
                //使用缺省的ID
                accessTokenAPIID = OpenAPIURLConstants.API_ID_OAUTH2_ACCESS_TOKEN;
            }
            // The access-token API must itself be registered in the API config source, or no token
            // can be fetched for this host.
            IOpenAPIConfigVO accessTokenAPIConfigVO = apiAuthorizeService.getApiConfig(accessTokenAPIID);
            if (accessTokenAPIConfigVO == null) {
                throw new ApplicationRuntimeException("The access_token api does not reg: " + accessTokenAPIID);
            }
            String url = null;
            // The token endpoint follows the same host name choice as the API call below: intranet
            // name when use_lan_address is true, WLAN name otherwise.
            if (use_lan_address) {
                url = apiHost.getIntranet_host_name() + accessTokenAPIConfigVO.getApi_url();
            } else {
                url = apiHost.getWlan_host_name() + accessTokenAPIConfigVO.getApi_url();
            }
            OpenAPIInvokeResult apiInvokeResult = getAccessToken(url, app_key, secret_key, host_id);
            // asException turns the failed result into a thrown exception, so a failed token fetch
            // stops preparation and reaches the caller's catch.
            if (!apiInvokeResult.isSuccess()) {
                throw apiInvokeResult.asException("Cannot get Access Token");
            }
            JSONObject jsonObject = apiInvokeResult.getJSONObjectResult();
            if (jsonObject == null) {
                throw new ApplicationRuntimeException("Invoke Get Access Token Api, But The Api return empty json");
            }
            // The reply must carry a numeric expires_in, a non-empty access_token and token_type
            // Bearer in any case. For example,
            // {"access_token":"t1","token_type":"bearer","expires_in":7200} passes, while a reply
            // without token_type fails the Bearer check.
            String token_type = jsonObject.getString("token_type");
            Long expires_in = jsonObject.getLong("expires_in");
            String access_token = jsonObject.getString("access_token");
            if (expires_in == null) {
                throw new ApplicationRuntimeException("Get Access Token Fail: Value for expires_in is null.");
            }
            if (StringUtils.isEmpty(access_token)) {
                throw new ApplicationRuntimeException("Get Access Token Fail: Value for Access Token is null.");
            }
            if (!"Bearer".equalsIgnoreCase(token_type)) {
                throw new ApplicationRuntimeException("Get Access Token Fail: Token Type is invalid.");
            }
            apiAuthResult = new OpenAPIAuthResult();
            apiAuthResult.setAccessToken(access_token);
            // expires_in is stored as received in the expired_ts field, with no conversion here.
            apiAuthResult.setExpired_ts(expires_in);
            apiAuthResult.setTokenType(token_type);
            apiAuthorizeService.cacheAccessToken(host_id, apiAuthResult);
        }

        String access_token = apiAuthResult.getAccessToken();
        // A cached token skipped the checks above, so it is checked again here; the trimmed value
        // is what goes into the Authorization header.
        if (access_token == null || access_token.trim().length() == 0) {
            throw new ApplicationRuntimeException("Get Access Token Fail: The server returned access token is empty!");
        }
        access_token = access_token.trim();

        //构造接口调用的URL
        String api_full_url = null;
        // Host name and API URL are joined with no separator, so they must supply the slash
        // between them. Example: API URL "/api/order" with query " id=7 " yields the host name
        // followed by "/api/order?id=7".
        if (use_lan_address) {
            api_full_url = apiHost.getIntranet_host_name() + apiConfig.getApi_url();
        } else {
            api_full_url = apiHost.getWlan_host_name() + apiConfig.getApi_url();
        }
        if (StringUtils.isEmpty(api_full_url)) {
            throw new ApplicationRuntimeException("The API URL is Empty");
        }
        // The query string is appended after trimming and without URL encoding. A whitespace-only
        // query such as " " is not empty, so it still adds a bare "?".
        if (!StringUtils.isEmpty(apiInvokeQueryParameter)) {
            api_full_url = api_full_url + "?" + apiInvokeQueryParameter.trim();
        }

        //构造接口调用参数对象
        OpenAPIInvokeParameter apiInvokeParameter = new OpenAPIInvokeParameter();
        // nodeID carries the host ID so every result built from this parameter can be tagged with
        // it.
        apiInvokeParameter.nodeID = host_id;
        apiInvokeParameter.invoke_method = apiConfig.getInvoke_method();
        apiInvokeParameter.api_full_url = api_full_url;
        apiInvokeParameter.apiRequestBodyJsonString = apiRequestBodyJsonString;
        apiInvokeParameter.access_token = access_token;
        apiInvokeParameter.parameter_type = apiConfig.getParameter_type();
        // vendor is copied so execute can decide whether to add its vendor header.
        apiInvokeParameter.vendor = apiHost.getVendor();
        // The data type is trimmed because dealWithAPIInvokeHttpResponse compares it with "json"
        // and "bin", ignoring case. An unset type stays null, which is read as JSON.
        apiInvokeParameter.response_data_type = StringUtils.trim(apiConfig.getResponse_data_type());
        return apiInvokeParameter;
    }

    /**
     * The bearer token header is always added. A body is attached only when the text is non-blank,
     * so a blank body sends no entity and parameter_type is then not checked. "json" sends the
     * text as UTF-8 application/json, while "form" flattens the top-level JSON object into
     * URL-encoded pairs. Any exception, including the unsupported-type one, is rethrown through
     * asApplicationRuntimeException.
     */
    private static HttpPost buildAPIInvokePost(String url, String apiInvokeJsonParameter, String access_token, String parameter_type) {
        try {
            HttpPost httpPost = new HttpPost(url);
            //设置API网关认证Token
            httpPost.addHeader("Authorization", "Bearer " + access_token);
            if (apiInvokeJsonParameter != null && apiInvokeJsonParameter.trim().length() > 0) {
                //根据请求API接口参数构建调用Post
                if ("json".equalsIgnoreCase(parameter_type)) {
                    StringEntity entity = new StringEntity(apiInvokeJsonParameter, "UTF-8");
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                } else if ("form".equalsIgnoreCase(parameter_type)) {
                    JSONObject jsonObject = JSONObject.parseObject(apiInvokeJsonParameter);
                    Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
                    List<NameValuePair> formList = new ArrayList<>();

                    for (Map.Entry<String, Object> entry : entries) {
                        // Each key and value becomes its string form. For {"a":1,"b":"x
                        // y","c":null} the pairs are a=1, b=x+y once encoded, and c=null; a nested
                        // object is sent as its JSON text.
                        formList.add(new BasicNameValuePair(entry.getKey() + "", entry.getValue() + ""));
                    }
                    //Encode请求参数
                    UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formList, "UTF-8");
                    urlEncodedFormEntity.setContentEncoding("UTF-8");
                    urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                    httpPost.setEntity(urlEncodedFormEntity);
                } else {
                    throw new ApplicationRuntimeException("The parameter type: [" + parameter_type + "] current is not supported!");
                }
            }
            return httpPost;
        } catch (Exception e) {
            throw ApplicationRuntimeException.asApplicationRuntimeException(e);
        }

    }

    /**
     * A GET carries no body; its parameters can only come from the query string built in
     * prepareApiInvoke.
     */
    private static HttpGet buildAPIInvokeGet(String url, String access_token) {
        HttpGet httpget = new HttpGet(url);
        //设置API网关认证Token
        httpget.addHeader("Authorization", "Bearer " + access_token);
        return httpget;
    }

    /**
     * 调用EJC OPEN API接口
     * @param apiInvokeParameter 接口调用参数
     * @return
     */
    public static OpenAPIInvokeResult execute(OpenAPIInvokeParameter apiInvokeParameter) {
        // These checks throw before the try block, so a missing method, URL or token raises an
        // exception from execute rather than returning an error result. When execute is reached
        // through invokeAPI or invokeAPI2, their catch still converts it.
        if (apiInvokeParameter == null) {
            throw new ApplicationRuntimeException("API invoke Parameter Object cannot be null!");
        }
        String method = apiInvokeParameter.invoke_method;
        if (StringUtils.isEmpty(method)) {
            throw new ApplicationRuntimeException("API invoke method cannot be null!");
        }
        String api_full_url = apiInvokeParameter.api_full_url;
        if (StringUtils.isEmpty(api_full_url)) {
            throw new ApplicationRuntimeException("API url cannot be null!");
        }
        String access_token = apiInvokeParameter.access_token;
        if (StringUtils.isEmpty(access_token)) {
            throw new ApplicationRuntimeException("API Invoke: Access_token cannot be null");
        }
        // The request is dumped before the client is built; the dump is produced only at debug
        // level.
        OpenApiHttpClientUtil.debugApiInvoke(apiInvokeParameter);
        String apiInvokeJsonParameter = apiInvokeParameter.apiRequestBodyJsonString;
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            httpClient = OpenApiHttpClientUtil.buildHttpClient();
            // The method match ignores case, so "post" and "Post" both work; only POST needs a
            // non-blank parameter_type.
            if ("POST".equalsIgnoreCase(method)) {
            	String parameter_type = apiInvokeParameter.parameter_type;
            	if(parameter_type==null || parameter_type.trim().isEmpty()) {
            		throw new ApplicationRuntimeException("post request parameter_type cannot be null");
            	}
                HttpPost httpPost = OpenApiHttpClientUtil.buildAPIInvokePost(api_full_url, apiInvokeJsonParameter, access_token, parameter_type);
                // The vendor marker header is set only when the vendor is "yy", compared ignoring
                // case.
                if ("yy".equalsIgnoreCase(apiInvokeParameter.vendor)) {
                    httpPost.setHeader("api_vendor", "yy");
                }
                // Extra headers are applied last with setHeader, so an entry with the same name
                // replaces the Authorization or api_vendor header set above.
                Map<String, String> extHttpHeaders = apiInvokeParameter.extHttpHeaders;
                if(extHttpHeaders != null && !extHttpHeaders.isEmpty()) {
                    Set<String> headerNameSet = extHttpHeaders.keySet();
                    for(String headerName : headerNameSet) {
                        httpPost.setHeader(headerName, extHttpHeaders.get(headerName));
                    }
                }
                closeableHttpResponse = httpClient.execute(httpPost);
            } else if ("GET".equalsIgnoreCase(method)) {
                HttpGet httpGet = OpenApiHttpClientUtil.buildAPIInvokeGet(api_full_url, access_token);
                if ("yy".equalsIgnoreCase(apiInvokeParameter.vendor)) {
                    httpGet.setHeader("api_vendor", "yy");
                }
                Map<String, String> extHttpHeaders = apiInvokeParameter.extHttpHeaders;
                if(extHttpHeaders != null && !extHttpHeaders.isEmpty()) {
                    Set<String> headerNameSet = extHttpHeaders.keySet();
                    for(String headerName : headerNameSet) {
                        httpGet.setHeader(headerName, extHttpHeaders.get(headerName));
                    }
                }
                closeableHttpResponse = httpClient.execute(httpGet);
            }else {
                // An unsupported method returns an error result without sending anything; the
                // finally block still closes the client that was just built.
                return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, "Unsupported invoke method:"+method).setNodeID(apiInvokeParameter.nodeID);
            }
            // The response type comes from the API config. dealWithAPIInvokeHttpResponse closes
            // the response itself, and the finally block closes it again together with the client.
            return OpenApiHttpClientUtil.dealWithAPIInvokeHttpResponse(closeableHttpResponse, apiInvokeParameter.response_data_type).setNodeID(apiInvokeParameter.nodeID);
        }
        catch (Exception e) {
            logger.error(e.getMessage(),e);
            // Network or protocol failures come back as an unexpected-error result that keeps the
            // exception and the node ID.
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, e.getMessage(), e).setNodeID(apiInvokeParameter.nodeID);
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse, httpClient);
        }
    }

    /**
     * 执行文件上传操作。<br>
     * 目前的处理主要是用于上传二进制文件。
     * @param apiInvokeParameter
     * @param inputStream
     * @return
     */
    public static OpenAPIInvokeResult executeFileUpload(OpenAPIInvokeParameter apiInvokeParameter, InputStream inputStream) {
        // Unlike execute, this method requires parameter_type before any method check and accepts
        // only POST. It applies neither the vendor header nor extra headers, and it always reads
        // the reply as JSON.
        if (apiInvokeParameter == null) {
            throw new ApplicationRuntimeException("API invoke Parameter Object cannot be null!");
        }
        String method = apiInvokeParameter.invoke_method;
        if (StringUtils.isEmpty(method)) {
            throw new ApplicationRuntimeException("API invoke method cannot be null!");
        }
        String api_full_url = apiInvokeParameter.api_full_url;
        if (StringUtils.isEmpty(api_full_url)) {
            throw new ApplicationRuntimeException("API url cannot be null!");
        }
        String access_token = apiInvokeParameter.access_token;
        if (StringUtils.isEmpty(access_token)) {
            throw new ApplicationRuntimeException("API Invoke: Access_token cannot be null");
        }
        String parameter_type = apiInvokeParameter.parameter_type;
        if (StringUtils.isEmpty(parameter_type)) {
            throw new ApplicationRuntimeException("The parameter type in the post request cannot be empty");
        }
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            httpClient = OpenApiHttpClientUtil.buildHttpClient();
            if ("POST".equalsIgnoreCase(method)) {
                HttpPost httpPost = null;
                //不传请求参数,请求体由输入流提供
                httpPost = OpenApiHttpClientUtil.buildAPIInvokePost(api_full_url, null, access_token, parameter_type);
                if(inputStream != null) {
                    // The stream becomes the whole request body and is sent with unknown length;
                    // this method never closes it, so the caller keeps ownership.
                    InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream);
                    httpPost.setEntity(inputStreamEntity);
                }
                closeableHttpResponse = httpClient.execute(httpPost);
            } else {
                // The exception for a non-POST method is thrown inside the try, so it comes back
                // as an error result rather than an exception.
                throw new ApplicationRuntimeException("File uploads does not support method:["+method+"]");
            }
            return OpenApiHttpClientUtil.dealWithAPIInvokeHttpResponse(closeableHttpResponse, "json").setNodeID(apiInvokeParameter.nodeID);
        }
        catch (Exception e) {
            logger.error(e.getMessage(),e);
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, e.getMessage(), e).setNodeID(apiInvokeParameter.nodeID);
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse, httpClient);
        }
    }

    /**
     * 获取 Access Token
     *
     * @param url
     * @param appKey
     * @param secretKey
     * @param host_id   Host的主键ID，只是为了方便追踪问题，在构建OpenAPIInvokeResult时设置进去;如果仅知道URL的话，host_id可以设置为NULL。
     * @return
     */
    public static OpenAPIInvokeResult getAccessToken(String url, String appKey, String secretKey, String host_id) {
        CloseableHttpResponse closeableHttpResponse = null;
        CloseableHttpClient httpClient = null;
        try {
            // Client credentials are sent as HTTP Basic auth. For example, app key "abc" and
            // secret "xyz" give "abc:xyz", which encodes to "YWJjOnh5eg==".
            String rawCode = appKey + ":" + secretKey;
            String code = Base64.encodeBase64String(rawCode.getBytes(StandardCharsets.UTF_8));
            httpClient = OpenApiHttpClientUtil.buildHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpPost.addHeader("Authorization", "Basic " + code);
            List<NameValuePair> formList = new ArrayList<>();
            // Requests the client_credentials grant; the key and secret travel only in the Basic
            // header, not in the form.
            formList.add(new BasicNameValuePair("grant_type", "client_credentials"));
            //Encode请求参数
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formList);
            httpPost.setEntity(urlEncodedFormEntity);
            closeableHttpResponse = httpClient.execute(httpPost);
            // The token reply is always parsed as JSON; host_id may be null and only tags the
            // result.
            return OpenApiHttpClientUtil.dealWithAPIInvokeHttpResponse(closeableHttpResponse, "json").setNodeID(host_id);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, e.getMessage(), e).setNodeID(host_id);
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse, httpClient);
        }
    }

    /**
     * 处理Http接口调用返回结果
     *
     * @param closeableHttpResponse
     * @param response_data_type    接口返回值的数据类型。目前支持以下数据类型: json;bin(二进制内容)
     * @return
     */
    protected static OpenAPIInvokeResult dealWithAPIInvokeHttpResponse(CloseableHttpResponse closeableHttpResponse, String response_data_type) {
        try {
            /**
             * 如果Http Response Code =401 表示是 access_token 无效。需要重试
             */
            int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = closeableHttpResponse.getEntity();
            // Only exactly 200 counts as success. A null type is read as JSON. For example, type
            // "BIN" reads raw bytes, while type "xml" yields an error result that still records
            // status 200.
            if (statusCode == 200) {
                if (response_data_type == null || "json".equalsIgnoreCase(response_data_type)) {
                    String jsonString = EntityUtils.toString(entity);
                    return OpenAPIInvokeResult.buildAPIInvokeSuccessResult(jsonString).setResponseHttpStatusCode(statusCode);
                }
                if ("bin".equalsIgnoreCase(response_data_type)) {
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    return OpenAPIInvokeResult.buildAPIInvokeSuccessResult(bytes).setResponseHttpStatusCode(statusCode);
                }
                return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, "不支持的API响应值类型:" + response_data_type).setResponseHttpStatusCode(statusCode);
            }
            else if (statusCode >= 400) {
                // Status 400 and above covers both client and server errors. The body text goes to
                // the error result and the status is kept, which lets invokeAPI detect a 401.
                String jsonString = EntityUtils.toString(entity);
                return OpenAPIInvokeResult.buildAPIInvokeErrorResult(jsonString).setResponseHttpStatusCode(statusCode);
            }

            // Any other status, such as 201, 204 or a 3xx that was not followed, ends here as an
            // unexpected-status error.
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, "不可预知的HTTP响应状态").setResponseHttpStatusCode(statusCode);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // On a read failure the result carries the exception but no HTTP status code.
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, e.getMessage(), e);
        } finally {
            // The response is closed here on every path, so callers cannot read its entity after
            // this method returns.
            IOUtils.closeQuietly(closeableHttpResponse);
        }

    }

    /**
     * 专用于处理上传文件接口调用返回结果，目前约定“上传文件接口”的返回结果中，如果Http Response Code
     * =200，表示上传操作成功。
     *
     * @param closeableHttpResponse
     * @return
     */
    protected static OpenAPIInvokeResult dealWith4FileAPIInvokeHttpResponse(CloseableHttpResponse closeableHttpResponse) {
        // Handles upload replies. A 200 returns a bare result without reading the body, a status
        // of 400 or above wraps the body text, and any other status is an unexpected error. None
        // of these results records the HTTP status code.
        try {
            /**
             * 如果Http Response Code =401 表示是 access_token 无效。需要重试
             */
            int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = closeableHttpResponse.getEntity();
            if (statusCode == 200) {
                return new OpenAPIInvokeResult();
            }
            else if (statusCode >= 400) {
                String jsonString = EntityUtils.toString(entity);
                return OpenAPIInvokeResult.buildAPIInvokeErrorResult(jsonString);
            }

            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, "不可预知的HTTP响应状态");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return OpenAPIInvokeResult.buildAPIInvokeErrorResult(OpenAPIStatusCodes.API_INVOKE_UNEXPECT_ERROR, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse);
        }
    }

    /**
     * Returns at once unless debug is on, so the dump is only built when it will be logged. The
     * token is masked, but the request body is written in full.
     */
    public static void debugApiInvoke(OpenAPIInvokeParameter apiInvokeParameter) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        StrBuilder api_invoke_msg_builder = new StrBuilder(1024);
        api_invoke_msg_builder.append(OpenApiHttpClientUtil.Line_Content_Of_Separator).appendNewLine();
        api_invoke_msg_builder.append("nodeID:").append(apiInvokeParameter.nodeID).appendNewLine();
        api_invoke_msg_builder.append("invoke_method:").append(apiInvokeParameter.invoke_method).appendNewLine();
        api_invoke_msg_builder.append("api_full_url:").append(apiInvokeParameter.api_full_url).appendNewLine();
        //令牌不写入日志
        api_invoke_msg_builder.append("access_token:").append("******").appendNewLine();
        api_invoke_msg_builder.append("parameter_type:").append(apiInvokeParameter.parameter_type).appendNewLine();
        api_invoke_msg_builder.append("vendor:").append(apiInvokeParameter.vendor).appendNewLine();
        api_invoke_msg_builder.append("apiRequestBodyJsonString:").append(apiInvokeParameter.apiRequestBodyJsonString).appendNewLine();
        api_invoke_msg_builder.append("response_data_type:").append(apiInvokeParameter.response_data_type).appendNewLine();
        api_invoke_msg_builder.append(OpenApiHttpClientUtil.Line_Content_Of_Separator).appendNewLine();
        logger.debug(api_invoke_msg_builder);
    }


}
