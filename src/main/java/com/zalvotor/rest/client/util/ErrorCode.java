package com.zalvotor.rest.client.util;

/**
 * Class to hold the Error codes of the rest client
 */
public interface ErrorCode {
    /**
     * Generic Error Codes
     */
    String HDBC_INVALID_REQUEST = "10110";
    /**
     * Codes are strings, so compare them with equals rather than ==.
     */
    String HDBC_INVALID_REQUEST_TYPE = "10120";
    String HDBC_INVALID_INPUT_DATA_FOUND = "10130";
    String ORDER_INVALID_HOST_URL = "10140";

    String HDBC_COMMUNICATION_FAILURE = "10210";
    String TOKEN_GENERATION_FAILURE = "10310";
}
