package com.zalvotor.rest.client.transport.impl.custom;

import org.apache.commons.httpclient.methods.PutMethod;

/**
 * Class to that support for Http method PATCH even though it is not included in HTTP Commons.
 *
 */
public class PatchMethod extends PutMethod {

    /**
     * Extends PutMethod so the request body is handled as for PUT; only the method name sent on
     * the request line changes.
     */
    public PatchMethod() {
    }

    public PatchMethod(String uri) {
        super(uri);
    }

    @Override
    public String getName() {
        // Commons HttpClient writes this name into the request line, so this override is what
        // makes the request a PATCH.
        return "PATCH";
    }
}
