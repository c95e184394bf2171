/*
 * String and numeric constants used to build OpenAPI HTTP requests: parameter and header names,
 * the client-credentials grant type, Authorization scheme prefixes, the form content type and
 * fixed API IDs.
 */
package com.lorlalio.framework.openidclient.openapi.constants;

public interface OpenAPIURLConstants {

    String System_VENDOR_YY = "yy";

    String API_Parameter_Type_Json="json";
    String API_Parameter_Type_Form="form";
    String API_Parameter_Type_File_Upload="fileupload";

    //access_token
    String HTTP_PARAM_ACCESS_TOKEN = "access_token";
    String HTTP_PARAM_TOKEN_TYPE = "token_type";
    String HTTP_PARAM_EXPIRES_IN = "expires_in";

    String HTTP_HEADER_Authorization = "Authorization";
    String HTTP_HEADER_Content_Type = "Content-Type";

    /**
     * 厂家区分
     */
    String HTTP_HEADER_API_VENDOR = "api_vendor";
    String HTTP_HEADER_API_Only_Query_Row_Count = "oqrc";

    String HTTP_Param_Grant_Type = "grant_type";

    /**
     * Ends with a space so the token can be appended directly to form the Authorization header
     * value, unlike Token_Type_Bearer, which has no trailing space.
     */
    String Authorization_Bearer_Prefix = "Bearer ";

    String Authorization_Basic_Prefix = "Basic ";

    String Grant_Type_Client_Credentials = "client_credentials";

    /**
     * A concatenation of literals, so this is still a compile-time constant.
     */
    String Content_Type_WWW_Form_Urlencoded = "application/x-www-form-urlencoded;charset=" + "UTF-8";

    String Token_Type_Bearer = "Bearer";

    int TOKEN_LENGTH = 16;
    long TOKEN_SHELF_LIFE = 20 * 60 * 1000;

    Integer API_ID_OAUTH2_ACCESS_TOKEN=199001;

    //用于Service模块暴露RMI的API标识
    Integer API_ID_Service_RMI_Controller = 999990;
}
