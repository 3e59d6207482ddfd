package com.lanvalin.makesample.service;

import com.lanvalin.makesample.exception.GeometryConversionException;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.valid.IsValidOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for converting geometry data between different formats.
 *
 * <p>Primarily handles WKT (Well-Known Text) to JTS Geometry conversion,
 * and normalizes MultiPolygon geometries to a single Polygon.
 */
@Component
public class GeometryConverter {

  private static final Logger log = LoggerFactory.getLogger(GeometryConverter.class);

  /**
   * One reader is shared by every call on this component.
   */
  private final WKTReader wktReader = new WKTReader();

  // Track MultiPolygon conversions to reduce log noise
  private static int multiPolygonConversionCount = 0;

  /**
   * Converts WKT string to JTS Geometry object.
   * If geometry is a MultiPolygon, only its first polygon is kept; an empty MultiPolygon yields null.
   */
  public Geometry convertWKTToJTS(String wkt) {
    // Null, empty or blank WKT yields null instead of throwing.
    if (wkt == null || wkt.trim().isEmpty()) {
      return null;
    }

    try {
      Geometry geometry = wktReader.read(wkt);

      // Convert MultiPolygon to Polygon by keeping the first polygon
      if (geometry instanceof MultiPolygon multiPolygon) {
        if (multiPolygon.getNumGeometries() <= 0) {
          log.warn("Empty MultiPolygon detected (0 geometries). Returning null.");
          return null;
        }

        // Extract and convert to Polygon
        Polygon firstPolygon = (Polygon) multiPolygon.getGeometryN(0);

        // Track conversions
        multiPolygonConversionCount++;

        // The counter is static, so it counts across all instances until reset. The first 10
        // conversions are logged, the 11th logs one suppression notice, and later ones log nothing
        // at debug.
        if (multiPolygonConversionCount <= 10) {
          log.debug("Converting MultiPolygon to Polygon (first geometry only). " +
                          "MultiPolygon had {} geometries. Conversion count: {}",
                  multiPolygon.getNumGeometries(), multiPolygonConversionCount);
        } else if (multiPolygonConversionCount == 11) {
          log.debug("MultiPolygon \u2192 Polygon conversion ongoing... (suppressing further logs)");
        }

        // Multiple polygons: take first polygon and discard the rest
        if (multiPolygon.getNumGeometries() > 1) {
          // This warning is not throttled and fires for every multi-part input.
          log.warn("MultiPolygon contains {} polygons. Only the first polygon will be used. " +
                          "Other {} polygon(s) will be discarded.",
                  multiPolygon.getNumGeometries(),
                  multiPolygon.getNumGeometries() - 1);
        }
        // From here the result is a Polygon, so the validity check covers only that polygon.
        geometry = firstPolygon;
      }

      IsValidOp validOp = new IsValidOp(geometry);
      if (!validOp.isValid()) {
        log.warn("Invalid geometry detected: type={}, reason={}",
                geometry.getGeometryType(),
                validOp.getValidationError());
      }

      return geometry;
    } catch (ParseException e) {
      // Parse failures are rethrown unchecked with the parser exception as cause.
      throw new GeometryConversionException("Failed to convert WKT to JTS geometry: " + e.getMessage(), e);
    }
  }

  /**
   * Gets the total count of MultiPolygon to Polygon conversions.
   *
   * @return total conversion count
   */
  public static int getMultiPolygonConversionCount() {
    return multiPolygonConversionCount;
  }

  /**
   * Resets the MultiPolygon conversion counter.
   */
  public static void resetConversionCount() {
    // Affects every instance, since the counter is static.
    multiPolygonConversionCount = 0;
  }

}
