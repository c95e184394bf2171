/*
 * Contract for one OpenAPI call that takes an OpenAPIInvokeParameter and returns the response as a
 * String.
 */
package com.lorlalio.framework.openidclient.openapi.service;

import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIInvokeParameter;

public interface IZtjOpenApiService {
	
	//调用人力OpenAPI
	String getHrOpenApi(OpenAPIInvokeParameter parameter);
	
}
