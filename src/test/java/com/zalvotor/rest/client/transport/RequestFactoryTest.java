/*
 * Checks that RequestFactory gives every RequestTypeEnum constant a sender whose HTTP method name
 * equals the constant's name, so a new constant without a matching sender fails here.
 */
package com.zalvotor.rest.client.transport;

import static org.junit.Assert.assertEquals;

import com.zalvotor.rest.client.transport.impl.AbstractRequestSender;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

import org.junit.Test;

public class RequestFactoryTest {

    @Test
    public void eachRequestTypeGetsItsSender() throws Exception {
        for (RequestTypeEnum type : RequestTypeEnum.values()) {
            RestRequest request = new RestRequest(type, "http://127.0.0.1/api", "items", "token", "items",
                    Authentication.BEARER);

            // The cast needs every sender to extend AbstractRequestSender; any other type fails
            // the test with a ClassCastException.
            AbstractRequestSender sender = (AbstractRequestSender) RequestFactory.getRequest(request);

            assertEquals(type.name(), sender.getHttpMethod().getName());
        }
    }
}
