/*
 * Holds the five request values that SignatureUtil joins with newlines and signs, in the order
 * method, content-md5, content-type, timestamp, path. The fields are plain mutable strings with no
 * checks, so any value left unset is signed as the text null.
 */
package com.zalvotor.rest.client.auth;

/**
 * DTO to hold the request header values that are signed for MWS authentication.
 */
public class HttpHeaderTO {

    private String contentType;
    private String method;
    private String timestamp;
    private String path;
    /**
     * RestClientUtilTest expects this to be the hex MD5 of the body, for example md5Hex("") for a
     * GET with no body.
     */
    private String contentMD5;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }
}
