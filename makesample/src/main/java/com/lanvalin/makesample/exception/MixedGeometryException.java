/*
 * Signals mixed geometry types as a ShapefileConversionException subtype, built from a message and
 * optionally a wrapped cause.
 */
package com.lanvalin.makesample.exception;

/**
 * Mixed geometry type exception
 */
public class MixedGeometryException extends ShapefileConversionException {
    public MixedGeometryException(String message) {
        super(message);
    }

    public MixedGeometryException(String message, Throwable cause) {
        super(message, cause);
    }
}
