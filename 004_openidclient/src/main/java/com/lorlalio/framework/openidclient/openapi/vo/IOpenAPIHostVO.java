/*
 * Read-only host settings: app and secret keys, intranet and internet host names, a vendor code,
 * and the ID of the API used to obtain access tokens.
 */
package com.lorlalio.framework.openidclient.openapi.vo;

public interface IOpenAPIHostVO {

    String getApp_key();

    String getSecret_key();
    /**
     * 局域网访问域名
     * @return
     */
    String getIntranet_host_name();

    /**
     * 互联网访问域名
     * @return
     */
    String getWlan_host_name();

    /**
     * 取值:OpenAPIURLConstants.System_VENDOR_YY...
     * @return
     */
    String getVendor();

    /**
     * 用于获取OpenAPI的AccessToken的OpenAPI的ID
     * @return
     */
    Integer getAccess_token_api_id();

}
