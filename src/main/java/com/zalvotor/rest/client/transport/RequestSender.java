/*
 * Contract for sending a prepared commons-httpclient method and returning its result as a
 * RestResponse.
 */
package com.zalvotor.rest.client.transport;

import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;

public interface RequestSender {
	public RestResponse sendRequest(HttpMethodBase  httpMethodBase) throws IOException;
}
