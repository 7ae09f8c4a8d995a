/*
 * Builds a PATCH method from the request at construction time, attaching the request body as an
 * entity and optionally its MD5. Sending goes through the shared logic in AbstractRequestSender,
 * which can sign this method's headers when MWS authentication is chosen.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.transport.impl.custom.PatchMethod;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;

public class PatchRequestSender extends AbstractRequestSender {
    
    private PatchMethod patchMethod;
    
    public PatchRequestSender(RestRequest restRequest) {
        this.restRequest = restRequest;
        patchMethod = new PatchMethod(getCallUrl());
        patchMethod.setRequestHeader("content-type", "text/xml");
        // Unlike GET and DELETE, the path comes from getUrlPathWithoutQueryParams rather than from
        // formatQueryUrl.
        patchMethod.setPath("/" + restRequest.getCtxRoot() + "/" + restRequest.getUrlPathWithoutQueryParams());
        
        // A null body becomes "", so the entity and the hash are always built.
        String requestBody = restRequest.getRequestBody() != null ? restRequest.getRequestBody() : "";

        // Sends the body's bytes in the platform default charset, wrapped in an input-stream
        // entity.
        patchMethod.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(requestBody.getBytes())));

        if(restRequest.getIncludeDefaultHeaders()) {
        	// The hash is taken over the same text that forms the entity, so a signed request
        	// covers exactly the sent body.
        	String contentMd5 = getContentMd5(requestBody);
        	patchMethod.setRequestHeader("content-md5", contentMd5);
        }
        httpMethodBase = patchMethod;
    }
    
    @Override
    public RestResponse sendRequest() throws IOException {

        return sendRequest(patchMethod);
    }
	
	@Override
	public HttpMethodBase getHttpMethod() {
		return patchMethod;
	}
}
