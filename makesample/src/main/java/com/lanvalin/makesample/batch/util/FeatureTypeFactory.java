package com.lanvalin.makesample.batch.util;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Factory for creating Shapefile SimpleFeatureType schema. */
@Component
public class FeatureTypeFactory {

  private static final Logger log = LoggerFactory.getLogger(FeatureTypeFactory.class);

  /**
   * Create FeatureType for the inference results schema:
   *
   * <ul>
   *   <li>the_geom: Geometry
   *   <li>uid: String
   *   <li>map_id: String
   *   <li>chn_dtct_p: String
   *   <li>cprs_yr: Long
   *   <li>crtr_yr: Long
   *   <li>bf_cls_cd: String
   *   <li>bf_cls_pro: String
   *   <li>af_cls_cd: String
   *   <li>af_cls_pro: String
   * </ul>
   *
   * @param crs Coordinate Reference System
   * @param geomType Geometry class
   * @return SimpleFeatureType schema
   */
  public SimpleFeatureType createFeatureType(CoordinateReferenceSystem crs, Class<?> geomType) {
    SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
    builder.setName("inference_results");
    builder.setCRS(crs);

    // Geometry field
    builder.add("the_geom", geomType);
    // The geometry attribute is added and declared default before the other attributes, so it is
    // the first field and the rest follow in the order they are added.
    builder.setDefaultGeometry("the_geom");

    // Attribute fields
    builder.add("uid", String.class);
    // All attribute names are at most 10 characters, the limit for DBF field names in a shapefile;
    // a longer name would not keep its full spelling.
    builder.add("map_id", String.class);
    builder.add("chn_dtct_p", String.class);
    builder.add("cprs_yr", Long.class);
    builder.add("crtr_yr", Long.class);
    builder.add("bf_cls_cd", String.class);
    builder.add("bf_cls_pro", String.class);
    builder.add("af_cls_cd", String.class);
    builder.add("af_cls_pro", String.class);

    return builder.buildFeatureType();
  }

  /**
   * Parse geometry class from a geometry type name such as "ST_Polygon".
   *
   * @param geomTypeStr geometry type name, optionally with "ST_" prefix
   * @return matching JTS geometry class, or Geometry.class if unknown or empty
   */
  public Class<?> parseGeometryType(String geomTypeStr) {
    // Null or empty input falls back to the generic Geometry class instead of failing.
    if (geomTypeStr == null || geomTypeStr.isEmpty()) {
      return Geometry.class;
    }

    // Every "ST_" is removed, not only a leading one; "ST_MultiPolygon" becomes "MultiPolygon".
    // The lookup is case-sensitive, so "POLYGON" falls back to Geometry.class.
    String typeName = geomTypeStr.replace("ST_", ""); // Remove PostGIS prefix

    try {
      return Class.forName("org.locationtech.jts.geom." + typeName);
    } catch (ClassNotFoundException e) {
      log.warn("Unknown geometry type: {}, using Geometry.class", typeName);
      return Geometry.class;
    }
  }
}
