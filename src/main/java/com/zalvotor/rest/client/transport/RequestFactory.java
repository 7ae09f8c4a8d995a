/*
 * Static factory that turns a RestRequest into the RequestSender matching its request type. The
 * chosen sender's constructor builds the HTTP method at once from the request's fields, and the
 * caller then calls sendRequest() on the result. A null type or a type without a case becomes an
 * InvalidRestRequestException with error code HDBC_INVALID_REQUEST_TYPE.
 */
package com.zalvotor.rest.client.transport;

import com.zalvotor.rest.client.exception.InvalidRestRequestException;
import com.zalvotor.rest.client.transport.impl.DeleteRequestSender;
import com.zalvotor.rest.client.transport.impl.GetRequestSender;
import com.zalvotor.rest.client.transport.impl.PatchRequestSender;
import com.zalvotor.rest.client.transport.impl.PostRequestSender;
import com.zalvotor.rest.client.transport.impl.PutRequestSender;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.util.ErrorCode;

import org.apache.log4j.Logger;

public class RequestFactory {
	
	private static final Logger logger = Logger.getLogger(RequestFactory.class);
	
	private RequestFactory() {
		//To restrict just in case someone tries to instantiate it
	}
	
	public static RequestSender getRequest(RestRequest restRequest) throws InvalidRestRequestException  {
		RequestTypeEnum requestTypeEnum = restRequest.getRequestTypeEnum();
		// A null type must skip the switch, because switching on a null enum reference throws
		// NullPointerException.
		if(requestTypeEnum != null) {
			switch (requestTypeEnum) {
	        case GET:
	            return new GetRequestSender(restRequest);
	
	        case PUT:
	            return new PutRequestSender(restRequest);
	
	
	        case POST:
	            return new PostRequestSender(restRequest);
	
	
	        case DELETE:
	            return new DeleteRequestSender(restRequest);
	
	        case PATCH:
		        return new PatchRequestSender(restRequest);
	
	
	        // Any type without its own case logs the message before throwing.
	        default:
	            String error = "RequestSender type is invalid :: requestTypeEnum ["
	                + requestTypeEnum + "]";
	            logger.error(error);
	            throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST_TYPE, error, null);
	        }
		}
		// The null-type path uses the same error code but writes no log entry.
		String error = "Request type is invalid :: RequestTypeEnum ["
            + requestTypeEnum + "]";
        throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST_TYPE, error, null);
		
	}
}
