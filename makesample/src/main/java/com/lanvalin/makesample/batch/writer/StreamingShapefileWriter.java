/*
 * Writes SimpleFeature chunks into a new shapefile inside one GeoTools transaction that spans the
 * whole step. beforeStep reads the geometry type recorded in the job execution context and makes
 * sure the output directory exists. open decodes the CRS, builds the feature type, creates the
 * shapefile store and binds its feature store to the transaction. write then appends each
 * non-empty chunk through that transaction, and afterStep commits only when the step completed,
 * otherwise rolling back. onError rolls back and deletes the component files; cleanup releases the
 * transaction and store and is shared by afterStep, close and onError.
 */
package com.lanvalin.makesample.batch.writer;

import com.lanvalin.makesample.batch.util.FeatureTypeFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.referencing.CRS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.annotation.OnWriteError;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Streaming Shapefile Writer using Spring Batch ItemStreamWriter
 *
 * <p>Features: - Streaming: Writes to SimpleFeatureStore incrementally - Chunk-based
 * processing: Data written in chunks - Transaction support: Commits after the step
 * completes - Rollback on error: Rolls back partial writes on a write error
 *
 * <p>This implementation uses GeoTools' shapefile transaction support during streaming write
 * operations.
 *
 * @see ItemStreamWriter
 */
@Component
@StepScope
public class StreamingShapefileWriter implements ItemStreamWriter<SimpleFeature> {

  private static final Logger log = LoggerFactory.getLogger(StreamingShapefileWriter.class);

  private final FeatureTypeFactory featureTypeFactory;

  /**
   * Path of the .shp file to create; its parent directory is created in beforeStep and its base
   * name is reused to find sibling files in onError.
   */
  @Value("#{jobParameters['outputPath']}")
  private String outputPath;

  /**
   * Falls back to the given code when the job has no crs parameter; the value must be accepted by
   * CRS.decode in open.
   */
  @Value("#{jobParameters['crs'] ?: 'EPSG:5186'}")
  private String crsCode;

  /**
   * Set in open; cleanup nulls this and the transaction, which lets later cleanup calls skip them.
   */
  private ShapefileDataStore dataStore;
  private Transaction transaction;
  private SimpleFeatureStore featureStore;
  private SimpleFeatureType featureType;

  /**
   * Counted only for non-empty chunks: chunks of 100, 100 and 37 items give chunkCount 3 and
   * totalRecordCount 237.
   */
  private int chunkCount = 0;
  private int totalRecordCount = 0;
  /**
   * Filled by beforeStep when the context holds a type, otherwise chosen in open.
   */
  private Class<?> geometryType;

  public StreamingShapefileWriter(FeatureTypeFactory featureTypeFactory) {
    this.featureTypeFactory = featureTypeFactory;
  }

  /**
   * Spring Batch calls this before open, so the geometry type read here is in place when the
   * schema is built.
   */
  @BeforeStep
  public void beforeStep(StepExecution stepExecution) {
    // Get geometry type from job execution context (set during validation)
    String geomTypeStr =
        stepExecution.getJobExecution().getExecutionContext().getString("geometryType", null);
    // A missing key yields null, and open then asks the factory for its fallback type.
    if (geomTypeStr != null) {
      geometryType = featureTypeFactory.parseGeometryType(geomTypeStr);
      log.info("Geometry type from validation: {}", geometryType.getSimpleName());
    }

    // Ensure output directory exists
    try {
      // getParent is null for a bare file name, so nothing is created and the file goes in the
      // working directory.
      Path outputDir = Paths.get(outputPath).getParent();
      if (outputDir != null && !Files.exists(outputDir)) {
        Files.createDirectories(outputDir);
        log.info("Created output directory: {}", outputDir);
      }
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create output directory", e);
    }
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    log.info("Opening StreamingShapefileWriter for: {}", outputPath);

    // CRS lookup and store creation both throw checked exceptions, which are wrapped below so the
    // step fails at open.
    try {
      // Decode CRS
      CoordinateReferenceSystem crs = CRS.decode(crsCode);

      // Use geometry type from validation, or fall back to the default
      if (geometryType == null) {
        // Passing null lets the factory pick its own fallback type.
        geometryType = featureTypeFactory.parseGeometryType(null);
        log.warn("Geometry type not set, using default: Geometry.class");
      }

      // Create FeatureType
      featureType = featureTypeFactory.createFeatureType(crs, geometryType);

      // Create ShapefileDataStore
      File shpFile = new File(outputPath);
      ShapefileDataStoreFactory factory = new ShapefileDataStoreFactory();

      Map<String, Serializable> params = new HashMap<>();
      params.put("url", shpFile.toURI().toURL());
      // Parameter read by ShapefileDataStoreFactory to request a spatial index alongside the
      // shapefile.
      params.put("create spatial index", Boolean.TRUE);

      // Create new shapefile data store
      dataStore = (ShapefileDataStore) factory.createNewDataStore(params);
      // Defines the single feature type the store holds, so getTypeNames()[0] below refers to this
      // schema.
      dataStore.createSchema(featureType);

      // Start transaction
      transaction = new DefaultTransaction("create");

      // Get feature store and set transaction
      String typeName = dataStore.getTypeNames()[0];
      featureStore = (SimpleFeatureStore) dataStore.getFeatureSource(typeName);
      // With the transaction set, addFeatures calls are held until commit or rollback rather than
      // written straight out.
      featureStore.setTransaction(transaction);

      log.info("ShapefileDataStore initialized successfully");

    } catch (FactoryException e) {
      throw new ItemStreamException("Invalid CRS code: " + crsCode, e);
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create shapefile at: " + outputPath, e);
    }
  }

  @Override
  public void write(Chunk<? extends SimpleFeature> chunk) throws Exception {
    // Returning early keeps empty chunks out of both counters.
    if (chunk.isEmpty()) {
      return;
    }

    chunkCount++;
    List<? extends SimpleFeature> items = chunk.getItems();
    int itemCount = items.size();
    totalRecordCount += itemCount;

    log.debug(
        "Writing chunk #{} with {} features (total so far: {})",
        chunkCount,
        itemCount,
        totalRecordCount);

    // Convert List<? extends SimpleFeature> to List<SimpleFeature>
    List<SimpleFeature> featureList = (List<SimpleFeature>) items;

    // Create ListFeatureCollection from chunk
    ListFeatureCollection collection = new ListFeatureCollection(featureType, featureList);

    // Add features to store (transaction is active)
    featureStore.addFeatures(collection);

    log.debug("Chunk #{} written successfully", chunkCount);
  }

  /**
   * The log line reads the same for both branches; the step status alone decides between commit
   * and rollback.
   */
  @AfterStep
  public void afterStep(StepExecution stepExecution) {
    log.info(
        "All chunks written. Committing transaction for {} records in {} chunks",
        totalRecordCount,
        chunkCount);

    try {
      // A step that failed or stopped after some chunks rolls back, so no partial shapefile is
      // written.
      if (transaction != null && stepExecution.getStatus() != BatchStatus.COMPLETED) {
        // Any status other than COMPLETED, such as FAILED or STOPPED, discards every chunk added
        // so far.
        transaction.rollback();
        log.info("Transaction rolled back: step ended with status {}", stepExecution.getStatus());
      } else if (transaction != null) {
        transaction.commit();
        log.info("Transaction committed successfully");
      }
    } catch (IOException e) {
      log.error("Failed to commit transaction", e);
      // Runs after the finally block's cleanup, so the store is released even when commit fails.
      throw new ItemStreamException("Failed to commit shapefile transaction", e);
    } finally {
      cleanup();
    }
  }

  @Override
  public void close() throws ItemStreamException {
    // Safe to follow afterStep because cleanup skips fields it has already nulled.
    cleanup();
  }

  @OnWriteError
  public void onError(Exception exception, Chunk<? extends SimpleFeature> chunk) {
    log.error(
        "Error writing chunk #{}: {}", chunkCount, exception.getMessage(), exception);

    try {
      // Rollback transaction on error
      if (transaction != null) {
        transaction.rollback();
        log.info("Transaction rolled back due to error");
      }

      cleanup();
      // Delete partial shapefile with its sibling component files
      String basePath = outputPath.replaceAll("(?i)\\.shp$", "");
      for (String extension : List.of(".shp", ".shx", ".dbf", ".prj", ".cpg", ".qix", ".fix")) {
        // delete returns false for files that do not exist, so only removed components are logged.
        if (new File(basePath + extension).delete()) {
          log.info("Deleted partial shapefile component: {}{}", basePath, extension);
        }
      }

    } catch (IOException e) {
      log.error("Failed to rollback transaction", e);
    } finally {
      cleanup();
    }
  }

  private void cleanup() {
    // Each resource is nulled after release, so repeated calls do nothing.
    if (transaction != null) {
      try {
        transaction.close();
      } catch (IOException e) {
        log.warn("Failed to close transaction", e);
      }
      transaction = null;
    }

    if (dataStore != null) {
      dataStore.dispose();
      dataStore = null;
    }
  }

  @Override
  public void update(ExecutionContext executionContext) throws ItemStreamException {
    // Save progress counters
    executionContext.putInt("chunkCount", chunkCount);
    executionContext.putInt("totalRecordCount", totalRecordCount);
  }
}
