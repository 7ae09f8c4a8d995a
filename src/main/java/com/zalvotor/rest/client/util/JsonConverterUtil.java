/*
 * Static helpers that convert objects to and from JSON with Jackson, creating a new ObjectMapper
 * on every call. On an IOException, each helper prints the stack trace and returns null instead of
 * throwing.
 */
package com.zalvotor.rest.client.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Class to hold the Json Converter Util
 *
 */
public class JsonConverterUtil implements Serializable {

    private static final String UTF_KEYWORD = "UTF-8";

    private JsonConverterUtil() {
    }

    public static String getJsonString(Object obj) {
        ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            json = mapper.writeValueAsString(obj);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return json;
    }

    public static <T> T getObjectFromJson(String jsonString, Class<T> clazz) {
        ObjectMapper mapper = new ObjectMapper();
        // A single value is accepted where an array is expected; for example, "5" read as int[]
        // gives [5].
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        T obj = null;
        try {
            // The string is encoded as UTF-8 bytes before parsing, so a null jsonString throws
            // before Jackson is reached.
            obj = mapper.readValue(jsonString.getBytes(Charset.forName(UTF_KEYWORD)), clazz);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return obj;
    }
}
