package com.zalvotor.rest.client.auth;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Computes the MWS Authorization header value.
 */
public class SignatureUtil {

    private static final String UTF_KEYWORD = "UTF-8";
    private static final String NEW_LINE = "\n";

    private SignatureUtil() {
    }

    /**
     * Signs method, content-md5, content-type, timestamp and path, joined by "\n", with
     * HMAC-SHA256 keyed by the password. The value is "MWS username:timestamp:base64(signature)".
     */
    public static String generateClientAuthorizationKey(String username, String password, HttpHeaderTO httpHeaderTO) {
        String stringToSign = httpHeaderTO.getMethod() + NEW_LINE + httpHeaderTO.getContentMD5() + NEW_LINE
                + httpHeaderTO.getContentType() + NEW_LINE + httpHeaderTO.getTimestamp() + NEW_LINE
                + httpHeaderTO.getPath();
        Charset utf8 = Charset.forName(UTF_KEYWORD);
        byte[] signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, password.getBytes(utf8))
                .hmac(stringToSign.getBytes(utf8));
        return "MWS " + username + ":" + httpHeaderTO.getTimestamp() + ":" + Base64.encodeBase64String(signature);
    }
}
