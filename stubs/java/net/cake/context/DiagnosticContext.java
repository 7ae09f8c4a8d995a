/*
 * Stand-in for the diagnostic context of the host platform, which no package registry serves.
 * It holds only the member this library calls and hands on to log4j's MDC of the current thread.
 */
package net.cake.context;

import org.apache.log4j.MDC;

public class DiagnosticContext {

    private DiagnosticContext() {
    }

    /**
     * Returns the value put under key in log4j's MDC for the current thread, or null.
     */
    public static String get(String key) {
        Object value = MDC.get(key);
        return value != null ? value.toString() : null;
    }
}
