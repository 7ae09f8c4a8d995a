/*
 * Builds a POST method from the request at construction time, with the body as an input-stream
 * entity and an optional content-md5 header. Sending and authentication are handled by
 * AbstractRequestSender, which reads this method's headers back when signing for MWS.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class PostRequestSender extends AbstractRequestSender {

    private PostMethod postMethod;

    public PostRequestSender(RestRequest restRequest) {
        this.restRequest = restRequest;
        postMethod = new PostMethod(getCallUrl());

        postMethod.setRequestHeader("content-type", "text/xml");
        
        // Overrides the path from getCallUrl with "/" + ctxRoot + "/" + the URL path without its
        // query parameters.
        postMethod.setPath("/" + restRequest.getCtxRoot() + "/" + restRequest.getUrlPathWithoutQueryParams());

        // A missing body is sent as empty content rather than left out, so the entity and MD5
        // always exist.
        String requestBody = restRequest.getRequestBody() != null ? restRequest.getRequestBody() : "";

        // Encodes the body with the platform default charset.
        postMethod.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(
        requestBody.getBytes())));

        if(restRequest.getIncludeDefaultHeaders()) {
        	// MD5 of the body text; for the empty string this is the well-known empty-input
        	// digest.
        	String contentMd5 = getContentMd5(requestBody);
        	postMethod.setRequestHeader("content-md5", contentMd5);
        }
        
        httpMethodBase = postMethod;
    }

    @Override
    public RestResponse sendRequest() throws IOException {

        return sendRequest(postMethod);
    }
    
    @Override
	public HttpMethodBase getHttpMethod() {
		return postMethod;
	}
}
