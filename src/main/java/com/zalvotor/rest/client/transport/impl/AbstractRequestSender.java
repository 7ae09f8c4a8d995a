/*
 * Shared engine for the HTTP senders. Each subclass constructor stores the RestRequest, builds its
 * commons-httpclient method with URL, path, content-type and optional content-md5 headers, and
 * exposes that method through getHttpMethod. sendRequest() passes the method to
 * sendRequest(HttpMethodBase). That method adds an Authorization header chosen by the request's
 * authentication type and forces Connection: close. It then runs the method on a fresh HttpClient
 * with 30-second timeouts and turns the status, body and headers into a RestResponse.
 */
package com.zalvotor.rest.client.transport.impl;

import com.zalvotor.rest.client.auth.HttpHeaderTO;
import com.zalvotor.rest.client.auth.SignatureUtil;
import com.zalvotor.rest.client.transport.RequestSender;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public abstract class AbstractRequestSender implements RequestSender {

    public static final Logger logger = Logger.getLogger(AbstractRequestSender.class);

    /**
     * Used for the connection-manager wait, the socket read timeout and the connect timeout alike,
     * in milliseconds.
     */
    private static final int TIMEOUT_MILLISECONDS = 30000;

    public static final String BEARER = "Bearer {0}";

    /**
     * MessageFormat fills {0} with the status code; the line is logged only for 2xx codes above
     * 201.
     */
    public static final String EXTRA_LOGGING_FOR_DEVELOPER_CONSIDERATION = "NOTE : This HTTP response code {0}, indicates that the request was successfully handled since response was in 2XX range but logging it for extra tracking";

    /**
     * Success means a status from 200 to 299 inclusive.
     */
    private static final int HTTP_OK = 200;
    private static final int HIGHEST_VALUE_FOR_SUCCESS = 299;
    private static final int HTTP_CREATED = 201;

    /**
     * Each subclass constructor must set this before calling getCallUrl, which reads it.
     */
    protected RestRequest restRequest;

    /**
     * Refers to the same object as the subclass's typed method field; sendRequest works on its
     * parameter, not on this field.
     */
    protected HttpMethodBase httpMethodBase;
    
    private static final String CONNECTION_KEYWORD = "Connection";
    private static final String CLOSE_KEYWORD = "close";
    
    public abstract HttpMethodBase getHttpMethod();

    /**
     * CUSTOM never reaches here because sendRequest skips it. Any other unlisted type, including
     * null, throws IllegalStateException. CLIENT_CREDENTIALS, REFRESH_TOKEN and PASSWORD are the
     * auth service client's token requests, sent with its client id and secret as BASIC.
     */
    protected Header getHeaderUsedForAuth() {
    	
    	if (Authentication.MWS.equals(restRequest.getAuthentication())) {
			return generateMwsAuthHeader();
		}
    	
    	if (Authentication.BASIC.equals(restRequest.getAuthentication())) {
            return generateBasicAuthHeader();
        }
        
        if (Authentication.BEARER.equals(restRequest.getAuthentication())) {
            return generateBearerAuthHeader();
        }
        
        if (Authentication.CLIENT_CREDENTIALS.equals(restRequest.getAuthentication())) {
            return generateBasicAuthHeader();
        }
        
        if (Authentication.REFRESH_TOKEN.equals(restRequest.getAuthentication())) {
            return generateBasicAuthHeader();
        }
        
        if (Authentication.PASSWORD.equals(restRequest.getAuthentication())) {
            return generateBasicAuthHeader();
        }
        
        throw new IllegalStateException("Unknown authentication type [" + restRequest.getAuthentication() + "]");
    }

    private Header generateBearerAuthHeader() {
        // Puts the token into "Bearer {0}", so token abc gives "Bearer abc".
        String authKey = MessageFormat.format(BEARER, restRequest.getToken());
        return new Header("Authorization", authKey, false);
    }

    private Header generateBasicAuthHeader() {
        // Joins username and password with a colon and Base64-encodes the bytes in the platform
        // default charset, so u and p give "Basic dTpw".
        String authInfo = restRequest.getUsername() + ":" + restRequest.getPassword();
        String authKey = "Basic " + new String(Base64.encodeBase64(authInfo.getBytes()));
        return new Header("Authorization", authKey, false);
    }
    
    private Header generateMwsAuthHeader() {
        // Signs details of the method that the subclass constructor built, so content-type and
        // content-md5 must already be set on it.
        HttpHeaderTO httpHeaderTO = new HttpHeaderTO();
        httpHeaderTO.setContentType(getHttpMethod().getRequestHeader("content-type").getValue());
        httpHeaderTO.setMethod(getHttpMethod().getName());
        // Whole seconds since the epoch, so 1234567 ms becomes "1234". It is read when the header
        // is built during sendRequest, not at construction.
        httpHeaderTO.setTimestamp(Long.toString(System.currentTimeMillis() / 1000));
        httpHeaderTO.setPath(getHttpMethod().getPath());
        httpHeaderTO.setContentMD5(getHttpMethod().getRequestHeader("content-md5").getValue());
        
        String authKey = SignatureUtil.generateClientAuthorizationKey(restRequest.getUsername(), restRequest.getPassword(), httpHeaderTO);
        return new Header("Authorization", authKey, false);
    }

    protected String getCallUrl() {
        // Base URL for the method constructors and the log line, so host "h" and path "items" give
        // "h/items".
        return restRequest.getHostUrl() + "/"+ restRequest.getUrlPath();
    }

    /**
     * Keeps only the part before the first question mark, so "items/7?x=1" gives "items/7". A
     * string without "?" comes back unchanged, and null gives an empty string.
     */
    protected static String formatQueryUrl(String url) {
    	String formattedUrl = url;
    	if(url != null) {
    		if(url.contains("?")) {
    			formattedUrl = url.substring(0, url.indexOf("?"));
    		}
    		return formattedUrl;
    	}
    	return "";
    }
    
    /**
     * Subclasses implement this by passing their own method to sendRequest(HttpMethodBase).
     */
    public abstract RestResponse sendRequest() throws IOException;

    @Override
	public RestResponse sendRequest(HttpMethodBase httpMethodBase) throws IOException {
    
    	// For CUSTOM no Authorization header is written here, so any such header must come from
    	// the caller.
    	if (!Authentication.CUSTOM.equals(restRequest.getAuthentication())) {
    	    
    	    httpMethodBase.setRequestHeader(getHeaderUsedForAuth());
    	}   
    	else {
    	    logger.debug("Since the authentication type is CUSTOM, client is expected to provide authorization header");
    	}
    	
        // A new client is made for each call, so the timeouts set below affect only this request.
        HttpClient httpClient = new HttpClient();
        
        Header closeConnection = new Header(CONNECTION_KEYWORD, CLOSE_KEYWORD);
        
        // Asks the server to close the connection after the response instead of keeping it open.
        httpMethodBase.setRequestHeader(closeConnection);
        
        RestResponse restResponse = new RestResponse();
        try {
 
            logger.info("Calling a request[" + getCallUrl() + "]");
    
            HttpClientParams httpClientParams = httpClient.getParams();
            httpClientParams.setConnectionManagerTimeout(TIMEOUT_MILLISECONDS);
            httpClientParams.setSoTimeout(TIMEOUT_MILLISECONDS);

            HttpConnectionManagerParams httpConnectionManagerParams = httpClient.getHttpConnectionManager()
                .getParams();

            httpConnectionManagerParams.setConnectionTimeout(TIMEOUT_MILLISECONDS);
            httpClient.getHttpConnectionManager()
                .setParams(httpConnectionManagerParams);

            // Blocks until the response status arrives. An IOException here goes straight to the
            // finally block and then to the caller.
            int result = httpClient.executeMethod(httpMethodBase);

            InputStream is = httpMethodBase.getResponseBodyAsStream();
    
            // A response without a body yields an empty string.
            String response = is != null ? getResponse(is) : "";

    
            logger.info("Response status code [" + result + "]");
            logger.debug("Response body [" + response + "]");
    
            // For example, 204 counts as success and also gets the extra log line, while 302 and
            // 404 are failures.
            boolean isSuccess = result >= HTTP_OK && result <= HIGHEST_VALUE_FOR_SUCCESS;
            if (result > HTTP_CREATED && result <= HIGHEST_VALUE_FOR_SUCCESS) {
                logger.info(MessageFormat.format(EXTRA_LOGGING_FOR_DEVELOPER_CONSIDERATION, result));
            }

            restResponse.setResponse(response);
            restResponse.setSuccess(isSuccess);
            restResponse.setResponseCode(result);
            Header[] responseHeaders = httpMethodBase.getResponseHeaders();
            // Copies each response header by name and value, in the order the method returns them.
            if (responseHeaders != null && responseHeaders.length > 0) {
                for (Header header : responseHeaders) {
                    restResponse.addToResponseHeaderMap(header.getName(), header.getValue());
                }
            }
        }
        finally {
            // Runs on success and on failure, so the connection is released even when execution or
            // reading throws.
            httpMethodBase.releaseConnection();
        }
        return restResponse;
    }

    private String getResponse(InputStream is) throws IOException {
        // Decodes with the platform default charset and reads line by line, so every line ends
        // with "\n" in the result and "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        is.close();
        reader.close();
        
        return sb.toString();
    }
    
    /**
     * Returns the lowercase 32-character hex MD5 of the string, or null for null. The subclasses
     * never pass null: GET and DELETE hash "" and the others hash the body or "".
     */
    protected String getContentMd5(String content) {
    	return content != null ? DigestUtils.md5Hex(content)  : null;
    }
}
