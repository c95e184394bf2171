/*
 * Read-only API call settings; its two response type strings match the json and bin values that
 * OpenAPIInvokeResult records for text and byte bodies.
 */
package com.lorlalio.framework.openidclient.openapi.vo;

public interface IOpenAPIConfigVO {

    /**
     * Json响应类型
     */
    String Response_Data_Type_Json = "json";
    /**
     * 二进制数据响应类型
     */
    String Response_Data_Type_Bin = "bin";

    /**
     * 获取API访问的相对路径
     * @return
     */
    String getApi_url();

    String getInvoke_method();

    String getParameter_type();

    public String getResponse_data_type();
}
