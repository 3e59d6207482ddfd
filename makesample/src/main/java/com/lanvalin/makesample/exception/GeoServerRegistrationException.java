package com.lanvalin.makesample.exception;

/**
 * Exception thrown when GeoServer layer registration fails.
 */
public class GeoServerRegistrationException extends RuntimeException {

    /**
     * Create a new exception with a message.
     *
     * @param message error message
     */
    public GeoServerRegistrationException(String message) {
        // Unchecked, so callers do not have to declare it.
        super(message);
    }

    /**
     * Create a new exception with a message and cause.
     *
     * @param message error message
     * @param cause underlying cause
     */
    public GeoServerRegistrationException(String message, Throwable cause) {
        // Keeps the cause so its stack trace stays attached when this is rethrown.
        super(message, cause);
    }
}
