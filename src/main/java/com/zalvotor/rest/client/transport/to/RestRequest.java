/*
 * Holds the settings for one REST call and checks them at construction. Each constructor stores
 * its arguments and routes the request parameters to either the URL content or the body, based on
 * the method type. It then derives the context root from the host URL's path and validates. The
 * username/password constructors call validate, and the token constructors call
 * validateBearerToken. Both validators collect every problem into one message before throwing, so
 * a caller sees all missing values at once. A malformed host URL fails earlier, with RestException
 * from the context-root step.
 */
package com.zalvotor.rest.client.transport.to;

import com.zalvotor.rest.client.exception.InvalidRestRequestException;
import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.RequestTypeEnum;
import com.zalvotor.rest.client.util.ErrorCode;
import com.zalvotor.rest.client.util.RestClientUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * DTO to hold the data related to send the  rest request.
 *
 */
@SuppressWarnings("Duplicates")
public class RestRequest {

    /**
     * Messages appended by the validators. Each ends with a newline, so several can be joined into
     * one exception text.
     */
    public static final String CONTEXT_CANNOT_BE_NULL_EMPTY = "Context cannot be null/empty! \n";
    public static final String HOST_URL_CANNOT_BE_NULL_EMPTY = "Host url cannot be null/empty! \n";
    public static final String REQUEST_SENDER_TYPE_CANNOT_BE_NULL_SHOULD_BE_GET_POST_PUT_DELETE = "RequestSender type cannot be null! Should be GET/POST/PUT/DELETE! \n";
    public static final String BEARER_TOKEN_HAVE_NOT_BEING_PROVIDED_ACCURATELY_BEARER_TOKEN_IS_NULL_EMPTY = "Bearer/Refresh Token  have not being provided accurately. bearer Token is null/empty! \n";
    public static final String USER_CREDENTIALS_HAVE_NOT_BEING_PROVIDED_ACCURATELY_USERNAME_PASSWORD_IS_NULL_EMPTY = "User credentials have not being provided accurately. Username/password is null/empty! \n";
    private RequestTypeEnum requestTypeEnum;
    /**
     * Set only for GET and DELETE, from requestParams; null for other method types.
     */
    private String urlContent;
    private String username;
    private String password;
    private String urlPath;
    private String hostUrl;
    /**
     * Path of the host URL without its leading slash, derived by setCtxRoot. Both validators
     * require it to be non-empty.
     */
    private String ctxRoot;
    /**
     * Set only for PUT, PATCH and POST, from requestParams; null for GET and DELETE.
     */
    private String requestBody;
    private RestClientUtil.Authentication authentication;
    /**
     * Stays true unless a constructor taking includeDefaultHeaders or the setter changes it.
     */
    private Boolean includeDefaultHeaders = true;
    /**
     * Filled only by the token constructors; in those, username and password stay null.
     */
    private String token;

    public RestRequest(RequestTypeEnum requestTypeEnum, String hostUrl, String urlPath, String username, String password, String requestParams, RestClientUtil.Authentication authentication) throws InvalidRestRequestException, RestException {
        this.requestTypeEnum = requestTypeEnum;
        assignRequestType(requestTypeEnum, requestParams);
        this.urlPath = urlPath;
        this.username = username;
        this.password = password;
        this.hostUrl = hostUrl;
        this.authentication = authentication;
        // Must run before validate, which checks ctxRoot. A malformed host URL throws
        // RestException here, so validation never runs.
        setCtxRoot(hostUrl);
        validate();
    }

    public RestRequest(RequestTypeEnum requestTypeEnum, String hostUrl, String urlPath, String username, String password, String requestParams, RestClientUtil.Authentication authentication, Boolean includeDefaultHeaders) throws InvalidRestRequestException, RestException {
        this.requestTypeEnum = requestTypeEnum;
        assignRequestType(requestTypeEnum, requestParams);
        this.urlPath = urlPath;
        this.username = username;
        this.password = password;
        this.hostUrl = hostUrl;
        this.authentication = authentication;
        this.includeDefaultHeaders = includeDefaultHeaders;
        setCtxRoot(hostUrl);
        validate();
    }

    /**
     * In the token form, username and password stay null. That is why validateBearerToken is used
     * here rather than validate, which would reject the missing credentials.
     */
    public RestRequest(RequestTypeEnum requestTypeEnum, String hostUrl, String urlPath, String token, String requestParams, RestClientUtil.Authentication authentication) throws InvalidRestRequestException, RestException {
        this.requestTypeEnum = requestTypeEnum;
        assignRequestType(requestTypeEnum, requestParams);
        this.urlPath = urlPath;
        this.token = token;
        this.hostUrl = hostUrl;
        this.authentication = authentication;
        setCtxRoot(hostUrl);
        validateBearerToken();
    }

    public RestRequest(RequestTypeEnum requestTypeEnum, String hostUrl, String urlPath, String token, String requestParams, RestClientUtil.Authentication authentication, Boolean includeDefaultHeaders) throws InvalidRestRequestException, RestException {
        this.requestTypeEnum = requestTypeEnum;
        assignRequestType(requestTypeEnum, requestParams);
        this.urlPath = urlPath;
        this.token = token;
        this.hostUrl = hostUrl;
        this.authentication = authentication;
        this.includeDefaultHeaders = includeDefaultHeaders;
        setCtxRoot(hostUrl);
        validateBearerToken();
    }

    /**
     * A null type leaves both urlContent and requestBody null, and the validators then report the
     * missing type. Example: GET with "id=5" sets urlContent to "id=5" and leaves requestBody
     * null.
     */
    private void assignRequestType(RequestTypeEnum requestTypeEnum, String requestParams) {
        if (requestTypeEnum != null) {
            switch (requestTypeEnum) {
                case GET:
                    this.urlContent = requestParams;
                    break;
                case PUT:
                    this.requestBody = requestParams;
                    break;
                case PATCH:
                    this.requestBody = requestParams;
                    break;
                case POST:
                    this.requestBody = requestParams;
                    break;
                // DELETE, like GET, carries its parameters in urlContent rather than a body.
                case DELETE:
                    this.urlContent = requestParams;
                default:
                    break;
            }
        }
    }

    public RequestTypeEnum getRequestTypeEnum() {
        return requestTypeEnum;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getCtxRoot() {
        return ctxRoot;
    }

    /**
     * Callers can use this to re-derive ctxRoot from another URL. It does not change hostUrl and
     * does not rerun validation.
     */
    public void setCtxRoot(String hostUrl) throws RestException {
        this.ctxRoot = extractContextRoot(hostUrl);
    }

    public Boolean getIncludeDefaultHeaders() {
        return includeDefaultHeaders;
    }

    public void setIncludeDefaultHeaders(Boolean includeDefaultHeaders) {
        this.includeDefaultHeaders = includeDefaultHeaders;
    }

    public String getToken() {
        return token;
    }

    private String extractContextRoot(String hostUrl) throws RestException {
        if (!StringUtils.isBlank(hostUrl)) {
            try {
                URL url = new URL(hostUrl);
                String path = url.getPath();
                if (!StringUtils.isBlank(path)) {
                    if (path.charAt(0) == '/') {
                        // because we get path element as /example/path
                        path = path.substring(1);
                    }
                }
                return path;
            } catch (MalformedURLException mue) {
                throw new RestException(ErrorCode.ORDER_INVALID_HOST_URL, "Invalid host URL", mue);
            }
        } else {
            return null;
        }
    }

    /**
     * Checks for the username/password constructors. When both credentials are missing, the same
     * credentials message is appended twice.
     */
    public void validate() throws InvalidRestRequestException {
        StringBuilder errors = new StringBuilder();
        if (ctxRoot == null || ctxRoot.isEmpty()) {
            errors.append(CONTEXT_CANNOT_BE_NULL_EMPTY);
        }
        if (hostUrl == null || hostUrl.isEmpty()) {
            errors.append(HOST_URL_CANNOT_BE_NULL_EMPTY);
        }
        if (password == null || password.isEmpty()) {
            errors.append(USER_CREDENTIALS_HAVE_NOT_BEING_PROVIDED_ACCURATELY_USERNAME_PASSWORD_IS_NULL_EMPTY);
        }
        if (username == null || username.isEmpty()) {
            errors.append(USER_CREDENTIALS_HAVE_NOT_BEING_PROVIDED_ACCURATELY_USERNAME_PASSWORD_IS_NULL_EMPTY);
        }
        if (requestTypeEnum == null) {
            errors.append(REQUEST_SENDER_TYPE_CANNOT_BE_NULL_SHOULD_BE_GET_POST_PUT_DELETE);
        }

        if (errors.length() > 0) {
            throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, errors.toString(), null);
        }
    }

    /**
     * Same checks as validate, except it requires the token instead of a username and password.
     */
    public void validateBearerToken() throws InvalidRestRequestException {
        StringBuilder errors = new StringBuilder();
        if (ctxRoot == null || ctxRoot.isEmpty()) {
            errors.append(CONTEXT_CANNOT_BE_NULL_EMPTY);
        }
        if (hostUrl == null || hostUrl.isEmpty()) {
            errors.append(HOST_URL_CANNOT_BE_NULL_EMPTY);
        }
        if (token == null || token.isEmpty()) {
            errors.append(BEARER_TOKEN_HAVE_NOT_BEING_PROVIDED_ACCURATELY_BEARER_TOKEN_IS_NULL_EMPTY);
        }
        if (requestTypeEnum == null) {
            errors.append(REQUEST_SENDER_TYPE_CANNOT_BE_NULL_SHOULD_BE_GET_POST_PUT_DELETE);
        }

        if (errors.length() > 0) {
            throw new InvalidRestRequestException(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, errors.toString(), null);
        }
    }

    @Override
    public String toString() {
        // The password shows as asterisks, or as null when absent. The token, request body and URL
        // content are left out.
        return "RestRequest{" +
                "requestTypeEnum=" + requestTypeEnum +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "******") + '\'' +
                ", urlPath='" + urlPath + '\'' +
                ", hostUrl='" + hostUrl + '\'' +
                ", ctxRoot='" + ctxRoot + '\'' +
                '}';
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Example: "/orders?id=5" gives "/orders", and a path without "?" is returned unchanged.
     * Expects a non-null urlPath, which neither validator checks.
     */
    public String getUrlPathWithoutQueryParams() {
        if (!urlPath.contains("?")) {
            return urlPath;
        } else {
            return urlPath.substring(0, urlPath.indexOf("?"));
        }
    }

    public RestClientUtil.Authentication getAuthentication() {
        return authentication;
    }
}
