package com.zalvotor.rest.client.exception;

/**
 * Checked exception thrown by the rest client. The error code is one of those in ErrorCode.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = -4523866104563287416L;

    private final String errorCode;

    public RestException(String errorCode, String message, Throwable t) {
        super(message, t);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
