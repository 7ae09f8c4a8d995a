/*
 * Drives RestClientUtil against one loopback MockWebServer that plays the server. The tests check
 * what each request type sends (path, query, body, Authorization and content-md5) and how answers,
 * error bodies, bad settings and refused connections come back. client() sets username user,
 * password secret and a base url ending in /api, and each test changes only what it needs.
 */
package com.zalvotor.rest.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.to.RestRequest;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestClientUtilTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RestClientUtil client(Authentication authentication) {
        RestClientUtil client = new RestClientUtil();
        client.setAuthentication(authentication);
        client.setUsername("user");
        client.setPassword("secret");
        client.setUrl(server.url("/api").toString());
        return client;
    }

    /**
     * Queues an "ok" answer, sends a GET that must succeed, and returns what the server received,
     * for tests that only look at the request.
     */
    private RecordedRequest answerOk(RestClientUtil client, String urlWithParams) throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        assertTrue(client.sendGetRequest(urlWithParams).isSuccess());
        return server.takeRequest();
    }

    @Test
    public void getSendsPathQueryAndBasicAuthAndReadsTheAnswer() throws Exception {
        // 202 rather than 200, yet isSuccess is still expected to be true.
        server.enqueue(new MockResponse().setResponseCode(202).setBody("hello").addHeader("X-Served", "yes"));

        RestResponse response = client(Authentication.BASIC).sendGetRequest("items/7?x=1");

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // Path and query pass through unchanged: "items/7?x=1" arrives as /api/items/7?x=1.
        assertEquals("/api/items/7?x=1", request.getPath());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)),
                request.getHeader("Authorization"));
        // Even with no body, a content-md5 header is expected, holding the hex MD5 of the empty
        // string.
        assertEquals(DigestUtils.md5Hex(""), request.getHeader("content-md5"));
        assertTrue(response.isSuccess());
        assertEquals(202, response.getResponseCode());
        // The body read back gains a trailing newline: "hello" becomes "hello\n".
        assertEquals("hello\n", response.getResponse());
        assertEquals("yes", response.getResponseHeader("X-Served"));
    }

    @Test
    public void putWithoutDefaultHeadersSendsNoContentMd5() throws Exception {
        server.enqueue(new MockResponse());

        // The final false is expected to leave out the default headers, so no content-md5 is sent.
        client(Authentication.BASIC).sendPutRequest("{\"a\":1}", "items/7", null, false);

        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/api/items/7", request.getPath());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertNull(request.getHeader("content-md5"));
    }

    @Test
    public void postUsesSetPathAndAdditionalHeadersOverrideDefaults() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        RestClientUtil client = client(Authentication.BASIC);
        // The one-argument sendPostRequest below uses this path, giving /api/orders.
        client.setPath("orders");
        // A default header sent with every request of this client unless the per-request map names
        // the same key.
        client.addHeader("X-Mode", "default");

        client.sendPostRequest("body");
        client.sendPostRequest("body", "orders/1", Collections.singletonMap("X-Mode", "additional"));

        RecordedRequest first = server.takeRequest();
        assertEquals("POST /api/orders HTTP/1.1", first.getRequestLine());
        assertEquals("body", first.getBody().readUtf8());
        // content-md5 is the hex MD5 of the body as sent, here md5Hex("body").
        assertEquals(DigestUtils.md5Hex("body"), first.getHeader("content-md5"));
        assertEquals("default", first.getHeader("X-Mode"));
        RecordedRequest second = server.takeRequest();
        assertEquals("/api/orders/1", second.getPath());
        // For the same header name, the per-request map wins over addHeader.
        assertEquals("additional", second.getHeader("X-Mode"));
    }

    @Test
    public void deleteSendsPath() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));

        RestResponse response = client(Authentication.BASIC).sendDeleteRequest("items/7");

        assertEquals("DELETE /api/items/7 HTTP/1.1", server.takeRequest().getRequestLine());
        // 204 with no body still counts as success.
        assertTrue(response.isSuccess());
    }

    @Test
    public void loggedRequestHidesThePassword() throws Exception {
        StringWriter log = new StringWriter();
        // Captures root-logger output in a StringWriter; removing the appender in finally stops it
        // from collecting other tests' logs.
        Appender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            answerOk(client(Authentication.BASIC), "items");
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }

        assertTrue(log.toString().contains("username='user'"));
        // The logged request shows the username, yet the password "secret" must appear nowhere in
        // the log.
        assertFalse(log.toString().contains("secret"));
    }

    @Test
    public void mwsSignsTheRequestWithThePassword() throws Exception {
        RecordedRequest request = answerOk(client(Authentication.MWS), "items?x=1");

        // The header has the form "MWS user:timestamp:signature". Splitting on ':' needs the
        // timestamp to hold no colon, or parts[1] and parts[2] would shift.
        String[] parts = request.getHeader("Authorization").split(":");
        assertEquals("MWS user", parts[0]);
        // Rebuilt the way SignatureUtil builds it: GET, the hex MD5 of the empty body, content
        // type text/xml, the timestamp from the header, and the path without its query (items?x=1
        // is signed as /api/items).
        String stringToSign = "GET\n" + DigestUtils.md5Hex("") + "\ntext/xml\n" + parts[1] + "\n/api/items";
        Mac mac = Mac.getInstance("HmacSHA256");
        // Recomputed with the JDK's Mac rather than commons-codec, so the check shares no code
        // with the signer.
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))),
                parts[2]);
    }

    @Test
    public void customLeavesAuthorizationToTheCaller() throws Exception {
        RestClientUtil client = client(Authentication.CUSTOM);
        // With CUSTOM the client adds no Authorization of its own, so the header set here arrives
        // unchanged.
        client.addHeader("Authorization", "Token abc");

        assertEquals("Token abc", answerOk(client, "items").getHeader("Authorization"));
    }

    @Test
    public void invalidRequestListsEveryProblem() throws Exception {
        try {
            new RestClientUtil().sendGetRequest("items");
            fail();
        } catch (RestException e) {
            assertEquals(ErrorCode.HDBC_INVALID_INPUT_DATA_FOUND, e.getErrorCode());
            // Every failed check's text is joined in order with no separator: context, host url,
            // then the credentials message twice. The assert is exact, so changing the order of
            // the checks breaks it.
            assertEquals(RestRequest.CONTEXT_CANNOT_BE_NULL_EMPTY + RestRequest.HOST_URL_CANNOT_BE_NULL_EMPTY
                    + RestRequest.USER_CREDENTIALS_HAVE_NOT_BEING_PROVIDED_ACCURATELY_USERNAME_PASSWORD_IS_NULL_EMPTY
                    + RestRequest.USER_CREDENTIALS_HAVE_NOT_BEING_PROVIDED_ACCURATELY_USERNAME_PASSWORD_IS_NULL_EMPTY,
                    e.getMessage());
        }
    }

    @Test
    public void malformedHostUrlAndRefusedConnectionAreReported() throws Exception {
        RestClientUtil client = client(Authentication.BASIC);
        // A url without a scheme is expected to be rejected as an invalid host url.
        client.setUrl("127.0.0.1/api");
        assertErrorCode(ErrorCode.ORDER_INVALID_HOST_URL, client);

        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        client.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/api");
        assertErrorCode(ErrorCode.HDBC_COMMUNICATION_FAILURE, client);
    }

    /**
     * Sends a DELETE and expects a RestException with the given code; the AssertionError from
     * fail() is not caught.
     */
    private void assertErrorCode(String errorCode, RestClientUtil client) {
        try {
            client.sendDeleteRequest("items/7");
            fail();
        } catch (RestException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    @Test
    public void failedAnswerGivesItsJsonOrXmlError() throws Exception {
        // The unknown field extra is accepted because Error ignores unknown JSON properties.
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("Content-Type", "application/json")
                .setBody("{\"code\":\"40120\",\"message\":\"Invalid token\",\"extra\":1}"));
        // The XML body is read into Error through its root element error.
        server.enqueue(new MockResponse().setResponseCode(500).addHeader("Content-Type", "application/xml")
                .setBody("<error><code>50000</code><message>Broken</message></error>"));
        // The content type says XML but the body is not XML; the test expects a null error rather
        // than an exception.
        server.enqueue(new MockResponse().setResponseCode(503).addHeader("Content-Type", "application/xml")
                .setBody("Service Unavailable"));
        RestClientUtil client = client(Authentication.BASIC);

        RestResponse json = client.sendGetRequest("items");
        RestResponse xml = client.sendGetRequest("items");
        RestResponse notXml = client.sendGetRequest("items");

        assertFalse(json.isSuccess());
        assertEquals(401, json.getResponseCode());
        assertEquals("40120", json.getError().getCode());
        assertEquals("Invalid token", json.getError().getMessage());
        assertFalse(xml.isSuccess());
        assertEquals("50000", xml.getError().getCode());
        assertEquals("Broken", xml.getError().getMessage());
        assertNull(notXml.getError());
    }
}
