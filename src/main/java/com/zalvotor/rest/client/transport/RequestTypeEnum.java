/*
 * HTTP verbs that RequestFactory maps one-to-one onto sender classes.
 */
package com.zalvotor.rest.client.transport;

public enum RequestTypeEnum {
	GET,
	POST,
	PUT,
	PATCH,
	DELETE
}
