/*
 * Carries one server reply: body, success flag, status code and headers, all filled in by the
 * caller through setters. Headers go into a map that is created on the first add and uses
 * case-insensitive ordering, which getResponseHeader relies on. getError turns the body of a
 * failed reply into an Error object, choosing JSON or XML parsing from the Content-Type header.
 */
package com.zalvotor.rest.client.transport.to;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DTO to hold response received from rest server
 */
public class RestResponse {

    private static final Logger logger = Logger.getLogger(RestResponse.class);
    private String response;
    private boolean isSuccess;
    private int responseCode;
    /**
     * Stays null until addToResponseHeaderMap is first called, so getResponseHeaderMap can return
     * null.
     */
    private Map<String, String> responseHeaders;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void addToResponseHeaderMap(String key, String value) {
        if (responseHeaders == null) {
            // With CASE_INSENSITIVE_ORDER, "content-type" and "Content-Type" share one entry, and
            // a later value replaces an earlier one.
            this.responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        // Blank keys are skipped, though the map has already been created by this point.
        if (StringUtils.isNotBlank(key)) {
            this.responseHeaders.put(key, value);
        }
    }

    public Map<String, String> getResponseHeaderMap() {
        return responseHeaders;
    }

    /**
     * Lookup ignores the case of the header name, as HTTP does.
     */
    public String getResponseHeader(String key) {
        // Returns null when no header has been added yet.
        return responseHeaders != null && responseHeaders.size() > 0 ? responseHeaders.get(key) : null;
    }

    /**
     * Returns null for successful responses, null bodies, unknown content types, and parse
     * failures. The Content-Type is compared without its parameters, so "application/json;
     * charset=UTF-8" is read as JSON.
     */
    public Error getError() {
        if (!this.isSuccess && this.response != null) {
            // When the header is missing, substringBefore and trim both pass null through. Neither
            // branch below then matches, and the method returns null.
            String contentType = StringUtils.trim(StringUtils.substringBefore(getResponseHeader("Content-Type"), ";"));
            if ("application/json".equalsIgnoreCase(contentType)) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    return objectMapper.readValue(this.response, Error.class);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                    return null;
                }
            } else if ("application/xml".equalsIgnoreCase(contentType)) {
                // getBytes encodes the body with the platform default charset.
                InputStream is = new ByteArrayInputStream(response.getBytes());
                try {
                    // parser with DOCTYPE declarations disabled to avoid external entity resolution
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    // With this feature, a body that contains a DOCTYPE fails to parse and the
                    // method returns null.
                    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(is));
                    // JAXB reports unmarshalling failures as DataBindingException, which the catch
                    // below handles.
                    return JAXB.unmarshal(source, Error.class);
                } catch (ParserConfigurationException | SAXException | DataBindingException ex) {
                    logger.error(ex.getMessage(), ex);
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Headers are left out of this text.
        return "RestResponse{" +
                "response='" + response + '\'' +
                ", isSuccess=" + isSuccess +
                ", responseCode=" + responseCode +
                '}';
    }
}
