/*
 * Builds a DELETE method for the request at construction time and sends it through the shared
 * logic in AbstractRequestSender. No request body is sent, so only the URL, path and headers are
 * prepared here.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;

public class DeleteRequestSender extends AbstractRequestSender {

    private DeleteMethod deleteMethod;
  
    public DeleteRequestSender(RestRequest restRequest) {
        this.restRequest = restRequest;
        deleteMethod = new DeleteMethod(getCallUrl());
        // Always set, because MWS signing reads this header back from the method.
        deleteMethod.setRequestHeader("content-type", "text/xml");
        // Replaces the path taken from getCallUrl: ctxRoot "api" and urlContent "items/7?x=1" give
        // "/api/items/7".
        deleteMethod.setPath("/" + restRequest.getCtxRoot() + "/" + formatQueryUrl(
            restRequest.getUrlContent()));


       
        if(restRequest.getIncludeDefaultHeaders()) {
        	// With no body, the optional hash is taken of the empty string.
        	String contentMd5 = getContentMd5("");
        	deleteMethod.setRequestHeader("content-md5", contentMd5);
        }

        httpMethodBase = deleteMethod;

    }

    @Override
    public RestResponse sendRequest() throws IOException {
        
        return sendRequest(deleteMethod);
    }

	@Override
	public HttpMethodBase getHttpMethod() {
		return deleteMethod;
	}
}
