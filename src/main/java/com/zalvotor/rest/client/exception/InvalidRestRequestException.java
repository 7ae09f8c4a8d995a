/*
 * Exception type that carries an error code, a message and a cause, all handed unchanged to
 * RestException.
 */
package com.zalvotor.rest.client.exception;

public class InvalidRestRequestException extends RestException {

    private static final long serialVersionUID = 1212505865758930367L;

    public InvalidRestRequestException(String errorCode, String message, Throwable t) {
        super(errorCode, message, t);
    }

}
