/*
 * Drives OAuthRestClientUtil against two loopback MockWebServers, one answering token requests and
 * one playing the resource server, so each test can queue answers and then inspect what was sent
 * and how often. The tests cover the token form for the three grant types used here, caching a
 * token until it expires, bearer calls with a given token, the single retry after an invalid-token
 * error, error reporting and the correlation header.
 */
package com.zalvotor.rest.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OAuthRestClientUtilTest {

    /**
     * Token service: the inner RestClientUtil points here, and token requests are expected at its
     * /auth/token.
     */
    private MockWebServer auth;
    /**
     * Resource server: the url given to OAuthRestClientUtil itself points here, under /api.
     */
    private MockWebServer resource;

    @Before
    public void setUp() throws Exception {
        auth = new MockWebServer();
        // Port 0 lets the system pick a free port, and new servers for each test keep queued
        // answers and request counts from carrying over.
        auth.start(InetAddress.getByName("127.0.0.1"), 0);
        resource = new MockWebServer();
        resource.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        auth.shutdown();
        resource.shutdown();
    }

    private OAuthRestClientUtil client(Authentication authentication) throws RestException {
        RestClientUtil restClientUtil = new RestClientUtil();
        restClientUtil.setAuthentication(authentication);
        restClientUtil.setUsername("clientId");
        restClientUtil.setPassword("clientSecret");
        restClientUtil.setUrl(auth.url("/auth").toString());
        return new OAuthRestClientUtil(restClientUtil, resource.url("/api").toString(), authentication);
    }

    private void enqueueToken(String token, int expiresIn) {
        // expiresIn is in seconds; a value of 1 lets a test outlast the token by sleeping.
        auth.enqueue(new MockResponse().addHeader("Content-Type", "application/json").setBody("{\"access_token\":\""
                + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + ",\"refresh_token\":\"r1\"}"));
    }

    private void enqueueError(int responseCode, String code) {
        // Queues the error on the resource server, not the token service, with the given code in
        // the JSON body.
        resource.enqueue(new MockResponse().setResponseCode(responseCode).addHeader("Content-Type", "application/json")
                .setBody("{\"code\":\"" + code + "\",\"message\":\"rejected\"}"));
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a call that returns
     * normally fails the test.
     */
    private static void assertErrorCode(String errorCode, OAuthRestClientUtil client) {
        try {
            client.getTokenFromAuthType();
            fail();
        } catch (RestException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    @Test
    public void clientCredentialsTokenIsCachedUntilItExpires() throws Exception {
        OAuthRestClientUtil client = client(Authentication.CLIENT_CREDENTIALS);
        // expires_in 1 gives the token about one second of life, which the 1100 ms sleep below
        // outlasts.
        enqueueToken("t1", 1);
        resource.enqueue(new MockResponse().setBody("items"));

        RestResponse response = client.sendGetRequest("items?page=2", null);

        RecordedRequest tokenRequest = auth.takeRequest();
        assertEquals("POST /auth/token HTTP/1.1", tokenRequest.getRequestLine());
        assertEquals("Basic " + Base64.getEncoder().encodeToString(
                "clientId:clientSecret".getBytes(StandardCharsets.UTF_8)), tokenRequest.getHeader("Authorization"));
        assertEquals("application/x-www-form-urlencoded", tokenRequest.getHeader("Content-Type"));
        // The assert is on the raw body, so the field order and the fixed scope trust are part of
        // what is checked.
        assertEquals("grant_type=client_credentials&client_id=clientId&scope=trust", tokenRequest.getBody().readUtf8());
        assertEquals("/api/items?page=2", resource.takeRequest().getPath());
        // The body read back gains a trailing newline: "items" becomes "items\n".
        assertEquals("items\n", response.getResponse());
        assertEquals("t1", client.getTokenFromAuthType());
        // The cached token is returned without a second token request.
        assertEquals(1, auth.getRequestCount());

        // 1100 ms is past the one-second life, so the next call must fetch t2, and the count rises
        // to 2.
        Thread.sleep(1100);
        enqueueToken("t2", 60);
        assertEquals("t2", client.getTokenFromAuthType());
        assertEquals(2, auth.getRequestCount());
    }

    @Test
    public void passwordGrantSendsTheEncodedOwnerAndNeedsIt() throws Exception {
        OAuthRestClientUtil client = client(Authentication.PASSWORD);
        // With no resource owner credentials set, the password grant fails with invalid input
        // before any token request is sent.
        assertErrorCode(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, client);
        assertEquals(0, auth.getRequestCount());

        client.setResourceOwnerUsername("a&b");
        client.setResourceOwnerPassword("p=1");
        client.setMerchantPin("12 3");
        enqueueToken("t1", 60);

        assertEquals("t1", client.getTokenFromAuthType());
        // Owner values are form-encoded: "a&b" becomes a%26b, "p=1" becomes p%3D1 and the space in
        // "12 3" becomes +. They follow scope in the order username, password, pin.
        assertEquals("grant_type=password&client_id=clientId&scope=trust&username=a%26b&password=p%3D1&pin=12+3",
                auth.takeRequest().getBody().readUtf8());
    }

    @Test
    public void refreshGrantSendsTheContainersRefreshToken() throws Exception {
        OAuthRestClientUtil client = client(Authentication.REFRESH_TOKEN);
        TokenContainer tokenContainer = new TokenContainer();
        tokenContainer.setRefreshToken("r/1");
        client.setTokenContainer(tokenContainer);
        enqueueToken("t1", 60);

        assertEquals("t1", client.getTokenFromAuthType());
        // The refresh token is taken from the TokenContainer and encoded as well, so "r/1" becomes
        // r%2F1.
        assertEquals("grant_type=refresh_token&client_id=clientId&scope=trust&refresh_token=r%2F1",
                auth.takeRequest().getBody().readUtf8());
    }

    @Test
    public void bearerCallsReachTheResourceServer() throws Exception {
        OAuthRestClientUtil client = client(Authentication.CLIENT_CREDENTIALS);
        // Six answers for the six calls below; every call passes "tok", so no request may reach
        // the token service.
        for (int i = 0; i < 6; i++) {
            resource.enqueue(new MockResponse());
        }

        client.sendGetRequest("items/1", "tok");
        client.sendPutRequest("put", "items/2", "tok");
        client.sendPatchRequest("patch", "items/3", null, "tok");
        client.sendPostRequest("post", "items", "tok");
        // The two-argument post has no path, and the test expects it at the context root "/api/".
        client.sendPostRequest("root", "tok");
        client.sendDeleteRequest("items/4", "tok");

        String[] expected = { "GET /api/items/1", "PUT /api/items/2 put", "PATCH /api/items/3 patch",
                "POST /api/items post", "POST /api/ root", "DELETE /api/items/4" };
        for (String line : expected) {
            RecordedRequest request = resource.takeRequest();
            assertEquals("Bearer tok", request.getHeader("Authorization"));
            // trim() drops the trailing space left by requests without a body, such as GET and
            // DELETE.
            assertEquals(line, (request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8())
                    .trim());
        }
        assertEquals(0, auth.getRequestCount());
    }

    @Test
    public void invalidTokenIsRetriedOnceWithANewTokenAndOtherErrorsAreReturned() throws Exception {
        OAuthRestClientUtil client = client(Authentication.CLIENT_CREDENTIALS);
        enqueueError(401, RestUtility.INVALID_BEARER_TOKEN);
        resource.enqueue(new MockResponse().setBody("patched"));
        // This answer is on the other server, so queuing it after the resource answers does not
        // affect their order.
        enqueueToken("fresh", 60);

        // The first attempt goes out with "stale" and gets the invalid-token error. The client
        // then fetches "fresh" and resends once, and the caller sees only the second answer.
        RestResponse response = client.sendPatchRequest("{}", "items/3", null, "stale");

        assertEquals("patched\n", response.getResponse());
        assertEquals("Bearer stale", resource.takeRequest().getHeader("Authorization"));
        assertEquals("Bearer fresh", resource.takeRequest().getHeader("Authorization"));

        enqueueError(403, "40300");
        // A 403 with another code is handed back, not retried. The resource server has then seen
        // three requests (stale, fresh and this one) and the token service one.
        response = client.sendDeleteRequest("items/3", "fresh");

        assertEquals(403, response.getResponseCode());
        assertEquals("40300", response.getError().getCode());
        assertEquals(3, resource.getRequestCount());
        assertEquals(1, auth.getRequestCount());
    }

    @Test
    public void invalidTokenIsRecognisedWithALowerCaseContentTypeAndACharset() throws Exception {
        // The invalid-token code must still be found when the content type is lowercase and
        // carries a charset. Otherwise the 401 would be returned and the resource count would stay
        // at 1.
        resource.enqueue(new MockResponse().setResponseCode(401).addHeader("content-type", "application/json; charset=UTF-8")
                .setBody("{\"code\":\"" + RestUtility.INVALID_BEARER_TOKEN + "\"}"));
        resource.enqueue(new MockResponse().setBody("found"));
        enqueueToken("fresh", 60);

        RestResponse response = client(Authentication.CLIENT_CREDENTIALS).sendGetRequest("items/3", "stale");

        assertEquals("found\n", response.getResponse());
        assertEquals(2, resource.getRequestCount());
    }

    @Test
    public void failedOrEmptyTokenAnswerIsReported() throws Exception {
        OAuthRestClientUtil client = client(Authentication.CLIENT_CREDENTIALS);
        // A 400 answer and then a 200 answer without access_token both must give
        // TOKEN_GENERATION_FAILURE. The first stores no token, so the second call sends a new
        // request.
        auth.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_client\"}"));
        auth.enqueue(new MockResponse().setBody("{\"token_type\":\"bearer\"}"));

        assertErrorCode(ErrorCode.TOKEN_GENERATION_FAILURE, client);
        assertErrorCode(ErrorCode.TOKEN_GENERATION_FAILURE, client);
    }

    @Test
    public void correlationIdIsSent() throws Exception {
        resource.enqueue(new MockResponse());
        // log4j MDC values are per thread, so removing the key in finally keeps it out of later
        // tests run on the same thread.
        MDC.put("Correlation_Id", "corr-1");
        try {
            client(Authentication.CLIENT_CREDENTIALS).sendGetRequest("items", "tok");
        } finally {
            MDC.remove("Correlation_Id");
        }

        // The value put under Correlation_Id is expected in the X-Correlation-Id request header.
        assertEquals("corr-1", resource.takeRequest().getHeader("X-Correlation-Id"));
    }
}
