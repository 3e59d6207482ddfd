/*
 * Unchecked failure for shapefile or GeoJSON conversion, so callers need no throws clause; one
 * constructor keeps the cause.
 */
package com.lanvalin.makesample.exception;

/**
 * Shapefile or GeoJSON conversion exception
 */
public class ShapefileConversionException extends RuntimeException {

    public ShapefileConversionException(String message) {
        super(message);
    }

    public ShapefileConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
