import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.OAuthRestClientUtil;
import com.zalvotor.rest.client.util.RestClientUtil;
import com.zalvotor.rest.client.util.RestClientUtil.Authentication;

/**
 * Sends a few requests to the server url given as the argument, e.g. http://localhost:8089/api,
 * and prints each answer's code and body.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String url = args[0];

        RestClientUtil restClientUtil = new RestClientUtil();
        restClientUtil.setAuthentication(Authentication.BASIC);
        restClientUtil.setUsername("username");
        restClientUtil.setPassword("password");
        restClientUtil.setUrl(url);
        print("BASIC GET", restClientUtil.sendGetRequest("items?page=1"));
        print("BASIC POST", restClientUtil.sendPostRequest("{\"name\":\"pen\"}", "items"));

        RestClientUtil authServiceRestClient = new RestClientUtil();
        authServiceRestClient.setAuthentication(Authentication.CLIENT_CREDENTIALS);
        authServiceRestClient.setUsername("clientId");
        authServiceRestClient.setPassword("clientSecret");
        authServiceRestClient.setUrl(url);
        OAuthRestClientUtil oauthRestClient = new OAuthRestClientUtil(authServiceRestClient, url,
                Authentication.CLIENT_CREDENTIALS);
        // A null token makes the client get one from <url>/token first.
        print("OAuth GET", oauthRestClient.sendGetRequest("items/1", null));
        // A stale token is answered with error code 40120; the client gets a new token and retries once.
        print("OAuth PATCH", oauthRestClient.sendPatchRequest("{\"name\":\"pencil\"}", "items/1", null, "stale-token"));
    }

    private static void print(String call, RestResponse response) {
        System.out.println("== " + call + ": " + response.getResponseCode() + "\n" + response.getResponse());
    }
}
