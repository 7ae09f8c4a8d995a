/*
 * Builds a PUT method from the request at construction time, with the body attached as an entity
 * and its MD5 added when default headers are requested. The shared logic in AbstractRequestSender
 * then authenticates and sends the method.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

public class PutRequestSender extends AbstractRequestSender {
    
    private PutMethod putMethod;
    
    public PutRequestSender(RestRequest restRequest) {
        this.restRequest = restRequest;
        putMethod = new PutMethod(getCallUrl());
        putMethod.setRequestHeader("content-type", "text/xml");
        // Replaces the getCallUrl path with "/" + ctxRoot + "/" + the URL path without its query
        // parameters.
        putMethod.setPath("/" + restRequest.getCtxRoot() + "/" + restRequest.getUrlPathWithoutQueryParams());

        // A null body is treated as "", so the code after this line never sees null.
        String requestBody = restRequest.getRequestBody() != null ? restRequest.getRequestBody() : "";

        // The body's bytes in the platform default charset become the request entity.
        putMethod.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(requestBody.getBytes())));

        if(restRequest.getIncludeDefaultHeaders()) {
        	// The optional content-md5 hashes the same body text, which MWS signing later reads
        	// from the header.
        	String contentMd5 = getContentMd5(requestBody);
        	putMethod.setRequestHeader("content-md5", contentMd5);
        }
        httpMethodBase = putMethod;
    }
    
    @Override
    public RestResponse sendRequest() throws IOException {

        return sendRequest(putMethod);
    }
	
	@Override
	public HttpMethodBase getHttpMethod() {
		return putMethod;
	}
}
