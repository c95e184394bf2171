/*
 * Status codes for OpenAPI calls, held as boxed Integers, so compare them with equals: == compares
 * object identity and can fail for values such as 11000.
 */
package com.lorlalio.framework.openidclient.openapi.constants;

public interface OpenAPIStatusCodes {

    //access_token 已经过期,需要重新访问 OAuth2 接口获取
    Integer API_REQUEST_TOKEN_EXPIRED = 11000;
    //服务器已成功请求,请求实体被创建
    Integer API_REQUEST_TOKEN_SUCCESS = 201;

    Integer API_INVOKE_SUCCESS = 0;

    Integer API_INVOKE_ILLEGAL_APIID = 10001;

    Integer API_INVOKE_ILLEGAL_HOSTID = 10002;

    Integer API_INVOKE_GET_TOKEN_PATH_NOT_EXISTS = 10003;

    Integer API_INVOKE_GET_TOKEN_EXCEPTION = 10004;

    Integer API_INVOKE_REQUEST_FAILED = 10005;

    Integer API_INVOKE_JSON_CONVERT_EXCEPTION = 10006;

    /**
     * OpenAPIInvokeResult sets this code when an error body returned by the API cannot be parsed
     * into a RequestErrorVO.
     */
    Integer API_INVOKE_ILLEGAL_ERROR_MESSAGE = 10007;

    Integer API_INVOKE_UNEXPECT_ERROR = 10099;
}
