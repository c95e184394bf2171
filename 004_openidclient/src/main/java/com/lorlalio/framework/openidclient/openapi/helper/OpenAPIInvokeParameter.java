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
}
