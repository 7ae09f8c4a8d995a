/*
 * Checks JsonConverterUtil with the Error DTO: an object written to JSON and read back keeps its
 * code and message, and malformed input yields null rather than a thrown exception.
 */
package com.zalvotor.rest.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvotor.rest.client.transport.to.Error;

import org.junit.Test;

public class JsonConverterUtilTest {

    @Test
    public void objectRoundTripsThroughJson() {
        Error error = new Error();
        error.setCode("10130");
        error.setMessage("Invalid");

        Error read = JsonConverterUtil.getObjectFromJson(JsonConverterUtil.getJsonString(error), Error.class);

        assertEquals("10130", read.getCode());
        assertEquals("Invalid", read.getMessage());
    }

    @Test
    public void badJsonGivesNull() {
        assertNull(JsonConverterUtil.getObjectFromJson("{not json", Error.class));
    }
}
