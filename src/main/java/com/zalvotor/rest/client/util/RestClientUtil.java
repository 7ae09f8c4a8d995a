package com.zalvotor.rest.client.util;

import com.zalvotor.rest.client.exception.InvalidRestRequestException;
import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.RequestFactory;
import com.zalvotor.rest.client.transport.RequestTypeEnum;
import com.zalvotor.rest.client.transport.impl.DeleteRequestSender;
import com.zalvotor.rest.client.transport.impl.GetRequestSender;
import com.zalvotor.rest.client.transport.impl.PostRequestSender;
import com.zalvotor.rest.client.transport.impl.PutRequestSender;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.log4j.Logger;

/**
 * Utility class which helps easy communication with REST backend.
 * 
 * Users will be setting rest http authentication - basic authentication(username and password).
 * 
 * sendPostRequest() method has different overloaded methods used to send different types of request including methods
 * to support additional headers and providing path for request url.
 * 
 * Example basic Authentication:
 * 
 * <pre>
 * RestClientUtil restClientUtil = new RestClientUtil();
 * restClientUtil.setAuthentication(Authentication.BASIC);
 * restClientUtil.setUsername(&quot;username&quot;);
 * restClientUtil.setPassword(&quot;password&quot;);
 * restClientUtil.setUrl(&quot;http://wwww.sample.com&quot;);
 * 
 * String requestBody = &quot;&quot;;
 * String urlPath = &quot;&quot;;
 * RestResponse response = restClientUtil.sendPostRequest(&quot;requestBody&quot;,urlPath);
 * return response;
 * </pre>
 * 
 */
public class RestClientUtil {

	private static final Logger logger = Logger.getLogger(RestClientUtil.class);

	private String url;
	/**
	 * Used only as the path for sendPostRequest(String).
	 */
	private String path;
	private String username;
	private String password;
	private Map<String, String> headers;
	/**
	 * Defaults to MWS when setAuthentication is never called. The value is passed to every
	 * RestRequest this instance builds.
	 */
	private Authentication authentication = Authentication.MWS;

	/**
	 * Client will have to pass one of these authentication method while using RestClientUtil.
	 */
	public enum Authentication {
		/**
		 * OAuthRestClientUtil uses CLIENT_CREDENTIALS, REFRESH_TOKEN and PASSWORD to choose the
		 * token grant, and BEARER for its resource calls.
		 */
		BASIC, MWS, CLIENT_CREDENTIALS, REFRESH_TOKEN, PASSWORD, BEARER, CUSTOM
	}

	/**
	 * Constructor to instantiate RestClient object.
	 */
	public RestClientUtil() {
		headers = new HashMap<String, String>();
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * Method to add custom headers.
	 * 
	 * @param key
	 *            - Header key.
	 * @param value
	 *            - Header value.
	 */
	public RestClientUtil addHeader(String key, String value) {
		// A repeated key replaces the earlier value. Returns this so calls can be chained.
		headers.put(key, value);

		return this;
	}

	/**
	 * @param url
	 *            - Rest url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param username
	 *            - username for Basic authentication.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param password
	 *            - password for basic authentication.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * populates headers based on default headers - which are added through addHeader - and the additional headers
	 * which are passed as field to the method.
	 * 
	 * @param method
	 *            - method type.
	 * @param additionalHeaders
	 *            - list of additional headers if any.
	 */
	private void populateHeaders(HttpMethodBase method, Map<String, String> additionalHeaders) {
		// Default headers are set first, then additional ones. setRequestHeader replaces a header
		// of the same name, so an additional header wins over a default.
		for (Map.Entry<String, String> headerEntry : this.headers.entrySet()) {
			method.setRequestHeader(headerEntry.getKey(), headerEntry.getValue());
		}
		if (additionalHeaders != null) {
			for (String headerName : additionalHeaders.keySet()) {
				method.setRequestHeader(headerName, additionalHeaders.get(headerName));
			}
		}
	}

	// ************************************Get********************************************************

	/**
	 * Sends Http Get Request.
	 * 
	 * @param requestUrlWithParams
	 *            - url with parameters.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendGetRequest(final String requestUrlWithParams) throws RestException {
		return sendGetRequest(requestUrlWithParams, null);
	}

	/**
	 * Sends Http Get Request.
	 * 
	 * @param requestUrlWithParams
	 *            - url with parameters.
	 * @param additionalHeaders
	 *            - additional headers if any.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendGetRequest(final String requestUrlWithParams, final Map<String, String> additionalHeaders)
			throws RestException {
		// GET has no body, so the url with params is used both as the path and as the request
		// content.
		RestRequest restRequest = new RestRequest(RequestTypeEnum.GET, url, requestUrlWithParams, username, password,
				requestUrlWithParams, authentication);
		logger.info("Preparing to send the GET request :: RestRequest details [" + restRequest + "]!");
		// The cast relies on RequestFactory returning the sender class that matches the request
		// type; a mismatch fails with ClassCastException.
		GetRequestSender request = (GetRequestSender) RequestFactory.getRequest(restRequest);
		populateHeaders(request.getHttpMethod(), additionalHeaders);
		try {
			RestResponse response = request.sendRequest();
			// A null response becomes InvalidRestRequestException 10110, and an IOException during
			// transmission becomes RestException 10210 with the cause's message. Every send method
			// here handles both cases the same way.
			if (response == null) {
				String errorMessage = "No response from hdbc. Please check request [" + restRequest + "]";
				logger.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}

			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			logger.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	// ************************************Put********************************************************

	/**
	 * Sends Http Put Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are category and code then urlPath is
	 *            :-/checkout/calculate-cart-total
	 * @return RestResponse - rest response object will be generated with success or failure details
	 * @throws RestException
	 */
	public RestResponse sendPutRequest(final String requestBody, final String urlPath) throws RestException {
		return sendPutRequest(requestBody, urlPath, null);
	}

	/**
	 * Sends Http Put Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are category and code then urlPath is
	 *            :-/checkout/calculate-cart-total
	 * @param additionalHeaders
	 *            - additional headers if any.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendPutRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders) throws RestException {

		RestRequest restRequest = new RestRequest(RequestTypeEnum.PUT, url, urlPath, username, password, requestBody,
				authentication);

		logger.info("Preparing to send the PUT request :: RestRequest details [" + restRequest + "]!");

		PutRequestSender request = (PutRequestSender) RequestFactory.getRequest(restRequest);
		HttpMethodBase httpMethod = request.getHttpMethod();
		populateHeaders(httpMethod, additionalHeaders);
		try {
			RestResponse response = request.sendRequest();
			if (response == null) {
				String errorMessage = "No response from hdbc. Please check request [" + restRequest + "]";
				logger.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}
			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			logger.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	/**
	 * Sends Http Put Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are category and code then urlPath is
	 *            /checkout/calculate-cart-total
	 * @param additionalHeaders
	 *            - additional headers if any.
	 * @param includeDefaultHeaders
	 *            - whether the default headers are included in the request.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendPutRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders, boolean includeDefaultHeaders) throws RestException {

		// includeDefaultHeaders is passed only to RestRequest. Headers added through addHeader are
		// still applied by populateHeaders below.
		RestRequest restRequest = new RestRequest(RequestTypeEnum.PUT, url, urlPath, username, password, requestBody,
				authentication, includeDefaultHeaders);

		logger.info("Preparing to send the PUT request :: RestRequest details [" + restRequest + "]!");

		PutRequestSender request = (PutRequestSender) RequestFactory.getRequest(restRequest);
		HttpMethodBase httpMethod = request.getHttpMethod();
		populateHeaders(httpMethod, additionalHeaders);

		try {
			RestResponse response = request.sendRequest();
			if (response == null) {
				String errorMessage = "No response from hdbc. Please check request [" + restRequest + "]";
				logger.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}
			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			logger.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	// ************************************Post********************************************************

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody) throws RestException {
		// Uses the path set through setPath, which is null if setPath was never called.
		return sendPostRequest(requestBody, path);
	}

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are category and code then urlPath is
	 *            :-/checkout/calculate-cart-total.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody, final String urlPath) throws RestException {
		return sendPostRequest(requestBody, urlPath, null);
	}

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are category and code then urlPath is
	 *            :-/checkout/calculate-cart-total.
	 * @param additionalHeaders
	 *            - additional headers if any.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders) throws RestException {

		RestRequest restRequest = new RestRequest(RequestTypeEnum.POST, url, urlPath, username, password, requestBody,
				authentication);

		logger.info("Preparing to send the POST request :: RestRequest details [" + restRequest + "]!");

		PostRequestSender request = (PostRequestSender) RequestFactory.getRequest(restRequest);
		HttpMethodBase httpMethod = request.getHttpMethod();
		populateHeaders(httpMethod, additionalHeaders);

		try {
			RestResponse response = request.sendRequest();
			if (response == null) {
				String errorMessage = "No response. Please check request [" + restRequest + "]";
				logger.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}
			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			logger.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	// ************************************Delete********************************************************

	/**
	 * Sends Http Delete Request.
	 * 
	 * @param requestUrlWithParams
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are cartId then urlPath is
	 *            :-/checkout/delete-cart/{parameter}.
	 * 
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendDeleteRequest(final String requestUrlWithParams) throws RestException {
		return sendDeleteRequest(requestUrlWithParams, null);
	}

	/**
	 * Sends Http Delete Request.
	 * 
	 * @param requestUrlWithParams
	 *            - Url path which will be appended to parent domain name/context. For eg:- if your parent context is
	 *            www.sample.com and your request parameters are cartId then urlPath is
	 *            :-/checkout/delete-cart/{parameter}.
	 * @param additionalHeaders
	 *            - additional headers if any.
	 * @return RestResponse.
	 * @throws RestException
	 */
	public RestResponse sendDeleteRequest(final String requestUrlWithParams, final Map<String, String> additionalHeaders)
			throws RestException {

		// As with GET, DELETE has no body, so the url also serves as the request content.
		RestRequest restRequest = new RestRequest(RequestTypeEnum.DELETE, url, requestUrlWithParams, username, password,
				requestUrlWithParams, authentication);

		logger.info("Preparing to send the DELETE request :: RestRequest details [" + restRequest + "]!");

		DeleteRequestSender request = (DeleteRequestSender) RequestFactory.getRequest(restRequest);
		populateHeaders(request.getHttpMethod(), additionalHeaders);
		try {
			RestResponse response = request.sendRequest();
			if (response == null) {
				String errorMessage = "No response from hdbc. Please check request [" + restRequest + "]";
				logger.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}
			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			logger.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	/**
	 * OAuthRestClientUtil reads this once, at construction, as the OAuth client id.
	 */
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}
}
