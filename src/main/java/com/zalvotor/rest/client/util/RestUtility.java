/*
 * Holds the error code that makes OAuthRestClientUtil fetch a new token and retry once.
 */
package com.zalvotor.rest.client.util;

public interface RestUtility {
	String INVALID_BEARER_TOKEN = "40120";
}
