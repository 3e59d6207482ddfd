/*
 * Stand-in for GeoTools' gt-geojson FeatureJSON, which no registry here serves: it writes simple
 * features as GeoJSON in UTF-8, geometries through JTS' GeoJsonWriter and the other attributes as
 * JSON strings, numbers, booleans or null.
 */
package org.geotools.geojson.feature;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.referencing.CRS;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

/** Writes features and feature collections as GeoJSON. */
public class FeatureJSON {

  private final GeoJsonWriter geometryWriter = new GeoJsonWriter();
  private boolean encodeFeatureCollectionCRS;

  public FeatureJSON() {
    geometryWriter.setEncodeCRS(false);
  }

  /** With true, a written collection names its schema's CRS in a "crs" member. */
  public void setEncodeFeatureCollectionCRS(boolean encodeFeatureCollectionCRS) {
    this.encodeFeatureCollectionCRS = encodeFeatureCollectionCRS;
  }

  /** Writes one Feature object and leaves the stream open. */
  public void writeFeature(SimpleFeature feature, OutputStream output) throws IOException {
    output.write(toJson(feature).getBytes(StandardCharsets.UTF_8));
  }

  /** Writes a FeatureCollection object holding every feature of the collection. */
  public void writeFeatureCollection(
      FeatureCollection<SimpleFeatureType, SimpleFeature> collection, OutputStream output)
      throws IOException {
    StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\"");
    CoordinateReferenceSystem crs = collection.getSchema().getCoordinateReferenceSystem();
    if (encodeFeatureCollectionCRS && crs != null) {
      json.append(",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":")
          .append(JSONValue.toJSONString(crsName(crs)))
          .append("}}");
    }
    json.append(",\"features\":[");
    try (FeatureIterator<SimpleFeature> features = collection.features()) {
      boolean first = true;
      while (features.hasNext()) {
        json.append(first ? "" : ",").append(toJson(features.next()));
        first = false;
      }
    }
    json.append("]}");
    output.write(json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String crsName(CoordinateReferenceSystem crs) throws IOException {
    try {
      String code = CRS.lookupIdentifier(crs, true);
      return code != null ? code : crs.getName().getCode();
    } catch (FactoryException e) {
      throw new IOException("Cannot identify CRS " + crs.getName(), e);
    }
  }

  private String toJson(SimpleFeature feature) {
    Map<String, Object> properties = new LinkedHashMap<>();
    for (AttributeDescriptor descriptor : feature.getFeatureType().getAttributeDescriptors()) {
      if (!(descriptor instanceof GeometryDescriptor)) {
        properties.put(descriptor.getLocalName(), feature.getAttribute(descriptor.getName()));
      }
    }
    Geometry geometry = (Geometry) feature.getDefaultGeometry();
    return "{\"type\":\"Feature\",\"geometry\":"
        + (geometry == null ? "null" : geometryWriter.write(geometry))
        + ",\"properties\":"
        + JSONObject.toJSONString(properties)
        + ",\"id\":"
        + JSONValue.toJSONString(feature.getID())
        + "}";
  }
}
