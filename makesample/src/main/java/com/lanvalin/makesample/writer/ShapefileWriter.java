/*
 * Writes a list of inference results as a shapefile through GeoTools. write decodes the CRS and
 * takes the geometry class from the first non-null geometry. It then creates a new
 * ShapefileDataStore with a spatial index and a fixed attribute schema, builds one feature per
 * result and adds them all in one committed transaction. Once the store exists it is disposed on
 * every path. CRS, store-creation and write errors are rethrown as ShapefileConversionException,
 * and the schema matches the one GeoJsonWriter builds.
 */
package com.lanvalin.makesample.writer;

import com.lanvalin.makesample.exception.ShapefileConversionException;
import com.lanvalin.makesample.model.InferenceResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.SimpleFeatureStore;
import org.geotools.api.data.Transaction;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ShapefileWriter {

    private static final Logger log = LoggerFactory.getLogger(ShapefileWriter.class);

    /**
     * Does nothing for a null or empty list; outputPath names the .shp file, and the store writes
     * its companion files next to it under the same base name.
     */
    public void write(List<InferenceResult> results, String outputPath, String crsCode) {
        if (results == null || results.isEmpty()) {
            log.warn("No results to write to shapefile");
            return;
        }

        ShapefileDataStore dataStore = null;
        try {
            // Parse CRS
            CoordinateReferenceSystem crs = CRS.decode(crsCode);

            // Determine geometry type from first valid geometry
            Class<?> geometryType = determineGeometryType(results);

            // Create feature type
            SimpleFeatureType featureType = createFeatureType(crs, geometryType);

            // Create datastore
            File shpFile = new File(outputPath);
            ShapefileDataStoreFactory factory = new ShapefileDataStoreFactory();

            Map<String, Serializable> params = new HashMap<>();
            // The url key points the factory at the .shp file, and "create spatial index" asks it
            // to build an index file as well.
            params.put("url", shpFile.toURI().toURL());
            params.put("create spatial index", Boolean.TRUE);

            dataStore = (ShapefileDataStore) factory.createNewDataStore(params);
            // Writes the schema into the new files; features can only be added after this.
            dataStore.createSchema(featureType);

            DefaultFeatureCollection collection = new DefaultFeatureCollection();
            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);

            // The two counts only feed the log; rows with a null geometry are still added.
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

            log.info("Built {} features: {} with geometry, {} without geometry",
                     results.size(), geometryCount, nullGeometryCount);

            // Write features using transaction
            Transaction transaction = new DefaultTransaction("create");

            try {
                // A shapefile store holds a single type, so index 0 is the schema just created.
                String typeName = dataStore.getTypeNames()[0];

                // Writing needs a SimpleFeatureStore; the read-only exception thrown in the else
                // branch is caught just below, rolled back and rewrapped as a write failure.
                if (dataStore.getFeatureSource(typeName) instanceof SimpleFeatureStore featureStore) {
                    featureStore.setTransaction(transaction);
                    featureStore.addFeatures(collection);
                    // Features reach the files on commit; an exception before it leads to the
                    // rollback below.
                    transaction.commit();

                    log.info("Successfully wrote {} features to shapefile: {}", results.size(), outputPath);
                } else {
                    throw new ShapefileConversionException("Feature source is read-only");
                }
            } catch (Exception e) {
                transaction.rollback();
                throw new ShapefileConversionException("Failed to write features to shapefile", e);
            } finally {
                // Runs after commit or rollback to release the transaction.
                transaction.close();
            }

        } catch (FactoryException e) {
            // Covers a CRS code that CRS.decode cannot resolve.
            throw new ShapefileConversionException("Invalid CRS code: " + crsCode, e);
        } catch (IOException e) {
            // Covers failures in turning the path into a URL, creating the store or writing the
            // schema.
            throw new ShapefileConversionException("Failed to create shapefile at: " + outputPath, e);
        } finally {
            // Runs on every path once the store exists, including a failed createSchema, to release
            // the file handles. The store must not be used after this.
            if (dataStore != null) {
                dataStore.dispose();
            }
        }
    }

    /**
     * Uses the same fields and order as GeoJsonWriter. Each name stays within the 10-character DBF
     * field-name limit; chn_dtct_p and bf_cls_pro are exactly 10.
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
     * Logs a null geometry at warn level with its uid, and otherwise logs its type, validity and
     * point count at debug level. Values follow the schema order with the same defaults as
     * GeoJsonWriter: a beforeP of 0.5 becomes "0.5" and a null afterYear becomes 0. Passing null
     * as the id lets the builder generate one, so uid is stored only as an attribute.
     */
    private SimpleFeature buildFeature(SimpleFeatureBuilder builder, InferenceResult result) {
        // Get geometry
        Geometry geom = result.getGeometry();

        // Log geometry for debugging
        if (geom == null) {
            log.warn("Null geometry detected for uid: {}", result.getUid());
        } else {
            log.debug("Adding geometry for uid {}: type={}, valid={}, numPoints={}",
                     result.getUid(), geom.getGeometryType(), geom.isValid(), geom.getNumPoints());
        }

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

        // Log attribute values for debugging
        log.debug("Feature values - uid: {}, mapId: {}, prob: {}, beforeYear: {}, " +
                  "afterYear: {}, beforeC: {}, beforeP: {}, afterC: {}, afterP: {}",
                 uid, mapId, probability, beforeYear, afterYear, beforeC, beforeP, afterC, afterP);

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
        return builder.buildFeature(null);
    }

    /**
     * Applies the same rule as GeoJsonWriter: the class of the first non-null geometry becomes the
     * layer's geometry binding, and a list where every geometry is null throws.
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
