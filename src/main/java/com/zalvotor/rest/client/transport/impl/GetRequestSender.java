/*
 * Builds a GET method for the request at construction time and hands it to the shared sending
 * logic in AbstractRequestSender. GET carries no body, so this class only sets the URL, path and
 * headers.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;

public class GetRequestSender extends AbstractRequestSender {

    private GetMethod getMethod;

    public GetRequestSender(RestRequest restRequest) {
        this.restRequest = restRequest;
        getMethod = new GetMethod(getCallUrl());
        // Always set, because MWS signing reads content-type back from the method.
        getMethod.setRequestHeader("content-type", "text/xml");
        if(restRequest.getIncludeDefaultHeaders()) {
        	// With no body to hash, the optional content-md5 is the hash of the empty string.
        	String contentMd5 = getContentMd5("");
        	getMethod.setRequestHeader("content-md5", contentMd5);
        }

        // Path is "/" + ctxRoot + "/" + urlContent with its query cut off, so "api" and "a?b=1"
        // give "/api/a".
        getMethod.setPath("/" + restRequest.getCtxRoot() + "/" + formatQueryUrl(restRequest.getUrlContent()));

        httpMethodBase = getMethod;
    }

    @Override
    public RestResponse sendRequest() throws IOException {
        
        return sendRequest(getMethod);
    }

	@Override
	public HttpMethodBase getHttpMethod() {
		return getMethod;
	}
}
