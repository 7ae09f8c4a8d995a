package com.zalvotor.rest.client.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvotor.rest.client.exception.InvalidRestRequestException;
import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.RequestFactory;
import com.zalvotor.rest.client.transport.RequestTypeEnum;
import com.zalvotor.rest.client.transport.impl.AbstractRequestSender;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.cake.context.DiagnosticContext;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class which helps easy communication with REST backend using OAuth handshake.
 * 
 * Users will be setting rest http authentication - RestClient.
 * 
 * Users can set one of the authentication types OAuth2 supports out of the box - client credentials, refresh token and
 * password.
 * 
 * sendPostRequest() method has different overloaded methods used to send different types of request including methods
 * to support additional headers and providing path for request url.
 * 
 * Example clientCredentials:
 * 
 * <pre>
 * RestClientUtil restClientUtil = new RestClientUtil();
 * restClientUtil.setAuthentication(Authentication.CLIENT_CREDENTIALS);
 * restClientUtil.setUsername(&quot;clientId&quot;);
 * restClientUtil.setPassword(&quot;clientSecret&quot;);
 * restClientUtil.setUrl(&quot;authServiceUrl&quot;);
 *
 * Map<String, String> headers = new HashMap<String, String>();
 * headers.put(&quot;X-TransactionId&quot;, correlationId.toString());
 * headers.put(&quot;Accept&quot;, &quot;application/json;charset=UTF-8&quot;);
 * headers.put(&quot;Content-Type&quot;, &quot;application/json;charset=UTF-8&quot;);
 *
 * OAuthRestClientUtil oauthRestClient = new OAuthRestClientUtil(restClientUtil, &quot;url&quot;,
 * 		Authentication.CLIENT_CREDENTIALS);
 *
 * RestResponse response = oauthRestClient.sendPostRequest(requestBody, path, headers,oauthRestClient.getTokenFromAuthType());
 * </pre>
 * 
 */
public class OAuthRestClientUtil {
	public static final String CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED = "Client credentials token generation failed";
	public static final String TOKEN_PATH = "token";
	/**
	 * Form-encoded body template for the token request. MessageFormat fills in grant type, client
	 * id and scope in that order. These three values are not URL-encoded, and a null argument is
	 * written as the text "null".
	 */
	public static final String BODY = "grant_type={0}&client_id={1}&scope={2}";
	public static final String AND = "&";
	public static final String USERNAME = "username=";
	public static final String PASSWORD = "password=";
	public static final String TRUST = "trust";
	public static final String EXPIRES_IN = "expires_in";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String ACCESS_TOKEN = "access_token";
	/**
	 * Package-private and mutable. It is sent as the scope parameter of every token request and is
	 * "trust" unless setScope changes it.
	 */
	String scope = TRUST;
	public static final String UNSUPPORTED_AUTHENTICATION_TYPE_FOR_OAUTH_REST_CLIENT_UTIL = "Unsupported authentication type for OAuthRestClientUtil";
	public static final String PIN = "pin=";
	private static final Logger LOGGER = Logger.getLogger(OAuthRestClientUtil.class);
	private RestClientUtil authServiceRestClient;
	/**
	 * Holds the cached access token and the refresh token. Starts empty; setTokenContainer can
	 * replace it.
	 */
	private TokenContainer tokenContainer = new TokenContainer();
	private String url;
	private String resourceOwnerUsername;
	private String resourceOwnerPassword;
	private String merchantPin;
	private String clientId;
	/**
	 * Default headers for every resource request. They are applied before the caller's additional
	 * headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private Authentication authentication;

	/**
	 * Constructor which takes RestClient object's instance as a parameter.
	 * 
	 * @param authServiceRestClient
	 *            - instance of RestClientUtil configured for generating tokens at the auth service. Its username is
	 *            used as the client id while generating token.
	 * @param resourceServerUrl
	 *            - Url of the REST server will be used in OAuth2Client to make REST calls.
	 * @param authentication
	 *            - Type of authentication to be used while generating token.
	 * @throws RestException
	 */
	public OAuthRestClientUtil(RestClientUtil authServiceRestClient, String resourceServerUrl,
			Authentication authentication) throws RestException {
		// All three checks use error code 10130 and log before throwing, so a misconfigured client
		// fails here rather than at its first request.
		if (authServiceRestClient == null) {
			String message = "Auth Service RestClient should not be null";
			LOGGER.error(message);
			throw new RestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, message, null);
		}
		if (StringUtils.isBlank(resourceServerUrl)) {
			String message = "Resource server url cannot be empty or null";
			LOGGER.error(message);
			throw new RestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, message, null);
		}
		if (authentication == null) {
			String message = "Authentication type should not be null";
			LOGGER.error(message);
			throw new RestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, message, null);
		}
		this.url = resourceServerUrl;
		this.authServiceRestClient = authServiceRestClient;
		this.authentication = authentication;
		// The client id is read only once, here. Changing the auth client's username later does
		// not change the client id sent in token requests.
		this.clientId = authServiceRestClient.getUsername();
	}

	/**
	 * Sets the token container; a new empty one is used when null is passed.
	 * 
	 * @param tokenContainer
	 */
	public void setTokenContainer(TokenContainer tokenContainer) {
		// A null argument is replaced by a fresh container, so this setter never leaves
		// tokenContainer null. Any token held by the previous container is dropped.
		if (tokenContainer == null) {
			this.tokenContainer = new TokenContainer();
		} else {
			this.tokenContainer = tokenContainer;
		}
	}

	// ************************************Get********************************************************

	/**
	 * Sends Http Get Request.
	 * 
	 * @param requestUrlWithParams
	 *            - url with parameters. This should be valid REST url
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse - rest response object will be generated with success or failure details
	 * @throws RestException
	 */
	public RestResponse sendGetRequest(final String requestUrlWithParams, final String token) throws RestException {
		return sendGetRequest(requestUrlWithParams, null, token);
	}

	/**
	 * Sends Http Get Request.
	 * 
	 * @param requestUrlWithParams
	 *            - url with parameters. This should be valid REST url
	 * @param additionalHeaders
	 *            - additional headers if any - content type which should be application/json or any other content type
	 *            - X-TransactionId - some unique id for tracebility.
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse - rest response object will be generated with success or failure details
	 * @throws RestException
	 */
	public RestResponse sendGetRequest(final String requestUrlWithParams, final Map<String, String> additionalHeaders,
			String token) throws RestException {
		// A null token is obtained from getTokenFromAuthType, which may reuse a cached token or
		// call the auth service. The same rule applies in every send method below.
		if (token == null) {
			token = this.getTokenFromAuthType();
		}
		// GET has no body, so the url is passed both as the path and as the request parameter.
		return this.getRestResponse(RequestTypeEnum.GET, requestUrlWithParams, additionalHeaders, requestUrlWithParams,
				token);
	}

	// ************************************Put********************************************************

	/**
	 * Sends Http Put Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse - rest response object will be generated with success or failure details
	 * @throws RestException
	 */
	public RestResponse sendPutRequest(final String requestBody, final String urlPath, final String token)
			throws RestException {
		return sendPutRequest(requestBody, urlPath, null, token);
	}

	/**
	 * Sends Http Put Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. Will be appended to host and port.
	 * @param additionalHeaders
	 *            - additional headers if any
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendPutRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders, String token) throws RestException {
		if (token == null) {
			token = this.getTokenFromAuthType();
		}
		return this.getRestResponse(RequestTypeEnum.PUT, urlPath, additionalHeaders, requestBody, token);
	}

	// ************************************Patch********************************************************

	/**
	 * Sends Http Patch Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - Url path which will be appended to parent domain name/context. Will be appended to host and port.
	 * @param additionalHeaders
	 *            - additional headers if any
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendPatchRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders, String token) throws RestException {
		if (token == null) {
			token = this.getTokenFromAuthType();
		}
		return this.getRestResponse(RequestTypeEnum.PATCH, urlPath, additionalHeaders, requestBody, token);
	}

	// ************************************Post********************************************************

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody, final String token) throws RestException {
		return sendPostRequest(requestBody, "", null, token);
	}

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - url with parameters. This should be valid REST url for eg:-
	 *            https://www.sample.com/checkout/calculate-cart-total
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody, final String urlPath, final String token)
			throws RestException {
		return sendPostRequest(requestBody, urlPath, null, token);
	}

	/**
	 * Sends Http Post Request.
	 * 
	 * @param requestBody
	 *            - Json request which should be valid.
	 * @param urlPath
	 *            - url with parameters. This should be valid REST url for eg:-
	 *            https://www.sample.com/checkout/calculate-cart-total
	 * @param additionalHeaders
	 *            - additional headers if any
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendPostRequest(final String requestBody, final String urlPath,
			final Map<String, String> additionalHeaders, String token) throws RestException {
		if (token == null) {
			token = this.getTokenFromAuthType();
		}
		return this.getRestResponse(RequestTypeEnum.POST, urlPath, additionalHeaders, requestBody, token);
	}

	// ************************************Delete********************************************************

	/**
	 * Sends Http Delete Request.
	 * 
	 * @param requestUrlWithParams
	 *            - Url path which will be appended to parent domain name/context. Will be appended to host and port.
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendDeleteRequest(final String requestUrlWithParams, final String token) throws RestException {
		return sendDeleteRequest(requestUrlWithParams, null, token);
	}

	/**
	 * Sends Http Delete Request.
	 * 
	 * @param requestUrlWithParams
	 *            - url with parameters. This should be valid REST url for eg:-
	 *            https://www.sample.com/checkout/calculate-cart-total
	 * @param additionalHeaders
	 *            - additional headers if any
	 * @param token
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	public RestResponse sendDeleteRequest(final String requestUrlWithParams,
			final Map<String, String> additionalHeaders, String token) throws RestException {
		if (token == null) {
			token = this.getTokenFromAuthType();
		}
		// As with GET, DELETE has no body, so the url serves as both the path and the request
		// parameter.
		return this.getRestResponse(RequestTypeEnum.DELETE, requestUrlWithParams, additionalHeaders,
				requestUrlWithParams, token);
	}

	// ************************************Utility Methods********************************************************

	/**
	 * @return scope.
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * <b>Optional</b>
	 * <p>
	 * Setter injectable field. If this field is not set scope will default to trust.
	 * </p>
	 * 
	 * @param scope
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @return - user name for client.
	 */
	public String getResourceOwnerUsername() {
		return resourceOwnerUsername;
	}

	/**
	 * @param resourceOwnerUsername
	 *            - Setter injectable field. <b> This field should be present for PASSWORD Authentication.<b/>
	 */
	public void setResourceOwnerUsername(String resourceOwnerUsername) {
		this.resourceOwnerUsername = resourceOwnerUsername;
	}

	/**
	 * @return password of resource owner.
	 */
	public String getResourceOwnerPassword() {
		return resourceOwnerPassword;
	}

	/**
	 * @param resourceOwnerPassword
	 *            - Setter injectable field. <b> This field should be present for PASSWORD Authentication.<b/>
	 */
	public void setResourceOwnerPassword(String resourceOwnerPassword) {
		this.resourceOwnerPassword = resourceOwnerPassword;
	}

	/**
	 * <b>Optional</b>
	 * <p>
	 * When set, the pin is also passed in the token request for PASSWORD Authentication.
	 * </p>
	 * 
	 * @param merchantPin
	 *            - Setter injectable field.
	 */
	public void setMerchantPin(String merchantPin) {
		this.merchantPin = merchantPin;
	}

	/**
	 * Used to generate the token based on Authentication type.
	 * 
	 * @return - access token
	 * @throws RestException
	 */
	public String getTokenFromAuthType() throws RestException {
		if (this.authentication == null) {
			throw new IllegalArgumentException(UNSUPPORTED_AUTHENTICATION_TYPE_FOR_OAUTH_REST_CLIENT_UTIL);
		}
		String requestBody;
		// For client credentials, a cached token that is still valid is returned without
		// contacting the auth service. The container's getter clears the token once it has
		// expired.
		if (Authentication.CLIENT_CREDENTIALS.compareTo(this.authentication) == 0) {
			String accessToken = tokenContainer.getAccessToken();
			if (accessToken != null) {
				return accessToken;
			}
			requestBody = MessageFormat.format(BODY, "client_credentials", clientId, scope);
		} else if (Authentication.REFRESH_TOKEN.compareTo(this.authentication) == 0) {
			// The container is checked here as well, but this method stores tokens only for client
			// credentials. A hit therefore depends on a container that already holds a token.
			String accessToken = tokenContainer.getAccessToken();
			if (accessToken != null) {
				return accessToken;
			}
			// The grant type is refresh_token, and the body carries client id, scope and, when the
			// container holds one, the URL-encoded refresh token.
			requestBody = MessageFormat.format(BODY, REFRESH_TOKEN, clientId, scope);
			if (tokenContainer.getRefreshToken() != null) {
				requestBody += AND + REFRESH_TOKEN + "=" + encodeFormValue(tokenContainer.getRefreshToken());
			}
		} else if (Authentication.PASSWORD.compareTo(this.authentication) == 0) {
			// The password grant requires both username and password. The pin is optional and is
			// appended only when set.
			if (this.resourceOwnerUsername == null || this.resourceOwnerPassword == null) {
				String errors = "Resource owner username or password cannot be null";
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, errors, null);
			}
			StringBuilder stringBuilder = new StringBuilder(MessageFormat.format(BODY, "password", clientId, scope));
			stringBuilder.append(AND);
			// Each value is URL-encoded so that characters such as & or = cannot split the form
			// body. For example, "a&b=c" becomes "a%26b%3Dc".
			stringBuilder.append(USERNAME).append(encodeFormValue(resourceOwnerUsername)).append(AND);
			stringBuilder.append(PASSWORD).append(encodeFormValue(resourceOwnerPassword));
			if (merchantPin != null) {
				stringBuilder.append(AND);
				stringBuilder.append(PIN).append(encodeFormValue(merchantPin));
			}
			requestBody = stringBuilder.toString();
		} else {
			throw new IllegalArgumentException(UNSUPPORTED_AUTHENTICATION_TYPE_FOR_OAUTH_REST_CLIENT_UTIL);
		}

		Map<String, String> mapForTokenRequest = new HashMap<String, String>();
		// The token endpoint takes a form-encoded body, and its response is parsed as JSON below.
		mapForTokenRequest.put("Accept", "application/json, application/x-www-form-urlencoded");
		mapForTokenRequest.put("Content-Type", "application/x-www-form-urlencoded");
		// Posted to the "token" path relative to the auth client's url, using that client's own
		// authentication and default headers.
		RestResponse tokenResponse = authServiceRestClient.sendPostRequest(requestBody, TOKEN_PATH, mapForTokenRequest);
		if (tokenResponse.isSuccess()) {
			JsonNode oAuth2AccessTokenDetails;
			try {
				// Unparseable JSON, a missing or null access_token and an unsuccessful status all
				// end in a RestException with code 10310.
				oAuth2AccessTokenDetails = new ObjectMapper().readTree(tokenResponse.getResponse());
			} catch (IOException e) {
				LOGGER.error(CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED, e);
				throw new RestException(ErrorCode.TOKEN_GENERATION_FAILURE, CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED, e);
			}
			if (oAuth2AccessTokenDetails.hasNonNull(ACCESS_TOKEN)) {
				String accessToken = oAuth2AccessTokenDetails.get(ACCESS_TOKEN).textValue();
				// Only client-credentials tokens are stored, together with their expiry and any
				// refresh token. Password and refresh-token grants return the token without
				// storing it, so each call makes a new token request.
				if (Authentication.CLIENT_CREDENTIALS.compareTo(this.authentication) == 0) {
					tokenContainer.setAccessToken(accessToken, getExpiration(oAuth2AccessTokenDetails));
					if (oAuth2AccessTokenDetails.hasNonNull(REFRESH_TOKEN)) {
						tokenContainer.setRefreshToken(oAuth2AccessTokenDetails.get(REFRESH_TOKEN).textValue());
					}
				}
				return accessToken;
			} else {
				LOGGER.error(CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED);
				throw new RestException(ErrorCode.TOKEN_GENERATION_FAILURE, CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED, null);
			}
		} else {
			LOGGER.error(CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED);
			throw new RestException(ErrorCode.TOKEN_GENERATION_FAILURE, CLIENT_CREDENTIALS_TOKEN_GENERATION_FAILED, null);
		}
	}

	/**
	 * URL-encodes a value for the form-encoded token request body.
	 * 
	 * @param value
	 * @return encoded value
	 */
	private static String encodeFormValue(String value) {
		try {
			// Every Java platform must support UTF-8, so this checked exception is not expected
			// and is rethrown unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Computes the token expiration date from the expires_in seconds of the token response.
	 * 
	 * @param oAuth2AccessTokenDetails
	 * @return expiration date
	 */
	private Date getExpiration(JsonNode oAuth2AccessTokenDetails) {
		// expires_in is in seconds; for example, 3600 gives now plus 3,600,000 ms. Without
		// expires_in the expiry is now, so the token counts as expired on the next read and a new
		// one is requested.
		long expiration = 0;
		if (oAuth2AccessTokenDetails.hasNonNull(EXPIRES_IN)) {
			expiration = oAuth2AccessTokenDetails.get(EXPIRES_IN).longValue();
		}
		return new Date(System.currentTimeMillis() + (expiration * 1000));
	}

	/**
	 * Executes the request and retries once with a new token when the bearer token is reported invalid.
	 * 
	 * @param requestType
	 *            - Http Request type.
	 * @param urlPath
	 * @param additionalHeaders
	 *            - Additional headers (if any).
	 * @param requestParam
	 *            - request parameters (if any).
	 * @param bearerToken
	 *            - Bearer token will be used while creating authorization header
	 * @return RestResponse
	 * @throws RestException
	 */
	private RestResponse getRestResponse(RequestTypeEnum requestType, String urlPath,
			Map<String, String> additionalHeaders, String requestParam, String bearerToken) throws RestException {
		// A failed response with no error object, or with any code other than the
		// invalid-bearer-token code, is returned to the caller unchanged.
		RestResponse response = execute(requestType, urlPath, additionalHeaders, requestParam, bearerToken);
		if (!response.isSuccess()) {
			LOGGER.warn(MessageFormat.format("Request to the [{0}] is not successful", urlPath));
			com.zalvotor.rest.client.transport.to.Error error = response.getError();
			if (error == null) {
				return response;
			}
			String code = error.getCode();
			if (code != null && code.equalsIgnoreCase(RestUtility.INVALID_BEARER_TOKEN)) {
				LOGGER.warn(MessageFormat.format(
						"Request to the [{0}] is not successful due to [{1}]. Therefore, requesting a new token from Zalvotor Auth Service",
						urlPath, error));
				// The cached token is cleared first so that getTokenFromAuthType cannot return the
				// rejected token again.
				tokenContainer.setAccessToken(null, null);
				String newlyCreatedToken = this.getTokenFromAuthType();
				// The retry calls execute directly, so it happens at most once and a second
				// rejection is returned as is. A token passed in by the caller is replaced here by
				// a newly requested one.
				return this.execute(requestType, urlPath, additionalHeaders, requestParam, newlyCreatedToken);
			}
		}
		return response;
	}

	/**
	 * Sends a single request with bearer authentication.
	 * 
	 * @param requestType
	 * @param urlPath
	 * @param additionalHeaders
	 * @param requestParam
	 * @param bearerToken
	 * @return RestResponse
	 * @throws RestException
	 */
	private RestResponse execute(RequestTypeEnum requestType, String urlPath, Map<String, String> additionalHeaders,
			String requestParam, String bearerToken) throws RestException {
		// Resource calls always use bearer authentication against the resource server url. The
		// authentication field only selects how the token is obtained.
		RestRequest restRequest = new RestRequest(requestType, url, urlPath, bearerToken, requestParam,
				Authentication.BEARER);
		LOGGER.info(MessageFormat.format("Preparing to send the {0} request :: RestRequest details [{1}]!",
				requestType.toString(), restRequest));
		// The cast requires RequestFactory to return an AbstractRequestSender for every request
		// type used here. Headers must be set on its HttpMethod before sendRequest.
		AbstractRequestSender request = (AbstractRequestSender) RequestFactory.getRequest(restRequest);
		populateHeaders(request.getHttpMethod(), additionalHeaders);
		try {
			RestResponse response = request.sendRequest();
			// A null response is reported as code 10110. A transport IOException becomes code
			// 10210 and keeps the original message.
			if (response == null) {
				String errorMessage = "No response from service Please check request [" + restRequest + "]";
				LOGGER.error(errorMessage);
				throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_REQUEST, errorMessage, null);
			}
			return response;

		} catch (IOException ioe) {
			String errorMessage = "Exception occurred while transmitting data to backend";
			LOGGER.error(errorMessage, ioe);
			throw new RestException(ErrorCode.HDBC_COMMUNICATION_FAILURE, ioe.getMessage(), ioe);
		}
	}

	/**
	 * populates headers based on default headers and the additional headers which are passed as field to the method,
	 * and adds the correlation id header when one is present.
	 * 
	 * @param method
	 * @param additionalHeaders
	 */
	private void populateHeaders(HttpMethodBase method, Map<String, String> additionalHeaders) {
		// Order matters because setRequestHeader replaces a header of the same name. Additional
		// headers override the defaults, and the correlation id overrides both.
		for (Map.Entry<String, String> headerEntry : this.headers.entrySet()) {
			method.setRequestHeader(headerEntry.getKey(), headerEntry.getValue());
		}
		if (additionalHeaders != null) {
			for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
				method.setRequestHeader(headerEntry.getKey(), headerEntry.getValue());
			}
		}
		// Read from DiagnosticContext at send time. A blank value adds no header.
		String requestCorrelationId = DiagnosticContext.get("Correlation_Id");
		if (StringUtils.isNotBlank(requestCorrelationId)) {
			method.setRequestHeader("X-Correlation-Id", requestCorrelationId);
		}
	}
}
