/*
 * Plain holder for the inputs of one OpenAPI call, with public mutable fields and no behaviour;
 * callers set the fields directly.
 */
package com.lorlalio.framework.openidclient.openapi.helper;

import java.util.Map;

/**
 * Ztj-OpenAPI调用参数对象
 *
 */

public class OpenAPIInvokeParameter {
	
	public String invoke_method;
	public String apiUrl;
	public String apiRequestBodyJsonString;
	public Map<String, String> extHttpHeaders;
	public String nodeID;
	public String api_full_url;
	public String access_token;
	public String parameter_type;
	public String vendor;
	public String response_data_type;
}
