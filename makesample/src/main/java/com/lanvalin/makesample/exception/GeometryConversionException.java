/*
 * Names geometry conversion failures as a ShapefileConversionException subtype, so handlers for
 * that base type also receive them.
 */
package com.lanvalin.makesample.exception;

/**
 * Geometry conversion exception
 */
public class GeometryConversionException extends ShapefileConversionException {
    public GeometryConversionException(String message) {
        super(message);
    }

    public GeometryConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
