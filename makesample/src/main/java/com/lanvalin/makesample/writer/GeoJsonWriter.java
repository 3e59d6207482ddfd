/*
 * Writes a list of inference results to one GeoJSON FeatureCollection file. write decodes the CRS
 * code, takes the geometry class from the first non-null geometry and builds a feature type with a
 * fixed attribute layout. It then turns each result into a feature through one reused
 * SimpleFeatureBuilder and encodes the collection with FeatureJSON, including its CRS. CRS lookup
 * and I/O failures are rethrown as ShapefileConversionException, and the schema matches the one
 * ShapefileWriter builds.
 */
package com.lanvalin.makesample.writer;

import com.lanvalin.makesample.exception.ShapefileConversionException;
import com.lanvalin.makesample.model.InferenceResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GeoJsonWriter {

    private static final Logger log = LoggerFactory.getLogger(GeoJsonWriter.class);

    /**
     * A null or empty list returns before any file is created, and an existing file at outputPath
     * is overwritten because FileOutputStream truncates it.
     */
    public void write(List<InferenceResult> results, String outputPath, String crsCode) {
        if (results == null || results.isEmpty()) {
            log.warn("No results to write to GeoJSON");
            return;
        }

        try {
            // Parse CRS
            CoordinateReferenceSystem crs = CRS.decode(crsCode);

            // Determine geometry type from first valid geometry
            Class<?> geometryType = determineGeometryType(results);

            // Create feature type
            SimpleFeatureType featureType = createFeatureType(crs, geometryType);

            // Create feature collection
            DefaultFeatureCollection collection = new DefaultFeatureCollection();
            // One builder serves every row; buildFeature resets it after each feature, so each row
            // must add exactly the schema's values in order.
            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);

            // The two counts only feed the log; rows with a null geometry are still written as
            // features.
            int geometryCount = 0;
            int nullGeometryCount = 0;

            // Add features
            for (InferenceResult result : results) {
                // Count geometry status
                if (result.getGeometry() != null) {
                    geometryCount++;
                } else {
                    nullGeometryCount++;
                }

                SimpleFeature feature = buildFeature(featureBuilder, result);
                collection.add(feature);
            }

            log.info("Built {} features for GeoJSON: {} with geometry, {} without geometry",
                     results.size(), geometryCount, nullGeometryCount);

            // Write GeoJSON file
            File geoJsonFile = new File(outputPath);

            // Ensure parent directory exists
            if (geoJsonFile.getParentFile() != null) {
                geoJsonFile.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(geoJsonFile)) {
                FeatureJSON featureJSON = new FeatureJSON();
                // Makes the encoder write a crs member for the collection, carrying the system
                // decoded from crsCode.
                featureJSON.setEncodeFeatureCollectionCRS(true);
                featureJSON.writeFeatureCollection(collection, fos);

                log.info("Successfully wrote {} features to GeoJSON: {}", results.size(), outputPath);
            }

        } catch (FactoryException e) {
            // An unknown or malformed code passed to CRS.decode ends up here.
            throw new ShapefileConversionException("Invalid CRS code: " + crsCode, e);
        } catch (IOException e) {
            throw new ShapefileConversionException("Failed to create GeoJSON at: " + outputPath, e);
        }
    }

    /**
     * Field order fixes the order in which buildFeature adds values: geometry first, then nine
     * attributes, with probabilities as strings and years as Long. The geometry field is declared
     * with the class found by determineGeometryType, e.g. Polygon.
     */
    private SimpleFeatureType createFeatureType(CoordinateReferenceSystem crs, Class<?> geometryType) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName("inference_results");
        builder.setCRS(crs);

        // Add geometry field
        builder.add("the_geom", geometryType);
        builder.setDefaultGeometry("the_geom");

        // Add attribute fields
        builder.add("uid", String.class);
        builder.add("map_id", String.class);
        builder.add("chn_dtct_p", String.class);  // probability as string
        builder.add("cprs_yr", Long.class);
        builder.add("crtr_yr", Long.class);
        builder.add("bf_cls_cd", String.class);
        builder.add("bf_cls_pro", String.class);  // probability as string
        builder.add("af_cls_cd", String.class);
        builder.add("af_cls_pro", String.class);  // probability as string

        return builder.buildFeatureType();
    }

    /**
     * Uses uid as the feature id, so it becomes each GeoJSON feature's id. A probability of 0.87
     * is written as "0.87" and a missing one as "0.0", a missing year as 0, and missing class
     * codes stay null.
     */
    private SimpleFeature buildFeature(SimpleFeatureBuilder builder, InferenceResult result) {
        // Get geometry
        Geometry geom = result.getGeometry();

        // Add geometry
        builder.add(geom);

        // Extract all values first
        String uid = result.getUid();
        String mapId = result.getMapId();
        Double probability = result.getProbability();
        Long beforeYear = result.getBeforeYear();
        Long afterYear = result.getAfterYear();
        String beforeC = result.getBeforeC();
        Double beforeP = result.getBeforeP();
        String afterC = result.getAfterC();
        Double afterP = result.getAfterP();

        // Add attributes in order matching createFeatureType()
        // Missing numbers and probabilities default to 0
        builder.add(uid);
        builder.add(mapId);
        builder.add(probability != null ? String.valueOf(probability) : "0.0");  // Return as String
        builder.add(beforeYear != null ? beforeYear : 0L);
        builder.add(afterYear != null ? afterYear : 0L);
        builder.add(beforeC);  // Can be null for strings
        builder.add(beforeP != null ? String.valueOf(beforeP) : "0.0");  // Return as String
        builder.add(afterC);  // Can be null for strings
        builder.add(afterP != null ? String.valueOf(afterP) : "0.0");  // Return as String

        // Create feature
        return builder.buildFeature(uid);
    }

    /**
     * Returns the runtime class of the first non-null geometry; with two null rows before a
     * Polygon, the result is Polygon's class. Throws when every geometry is null, since the
     * feature type needs a concrete geometry class.
     */
    private Class<?> determineGeometryType(List<InferenceResult> results) {
        // Find first non-null geometry
        Geometry firstGeometry = null;
        for (InferenceResult result : results) {
            if (result.getGeometry() != null) {
                firstGeometry = result.getGeometry();
                break;
            }
        }

        if (firstGeometry == null) {
            throw new ShapefileConversionException("No valid geometries found in results");
        }

        return firstGeometry.getClass();
    }
}
