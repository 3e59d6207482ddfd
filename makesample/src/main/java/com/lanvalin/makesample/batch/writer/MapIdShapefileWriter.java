/*
 * Writes the simple features of one map_id into a new shapefile whose path comes from the step's
 * execution context. The schema is built by FeatureTypeFactory from a CRS job parameter and a
 * geometry type found in the job's execution context. beforeStep gathers the path, map_id and
 * geometry type and creates the parent directory; open decodes the CRS, creates the data store and
 * schema, and binds a feature store to a transaction. Each write adds its chunk inside that
 * transaction, and afterStep commits only when the step completed, rolling back otherwise. A write
 * error rolls back, releases the store and deletes the partial shapefile's component files.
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

@Component
@StepScope
public class MapIdShapefileWriter implements ItemStreamWriter<SimpleFeature> {

  private static final Logger log = LoggerFactory.getLogger(MapIdShapefileWriter.class);

  /**
   * Supplies both the feature schema and the mapping from a geometry type name to a JTS geometry
   * class.
   */
  private final FeatureTypeFactory featureTypeFactory;

  public MapIdShapefileWriter(FeatureTypeFactory featureTypeFactory) {
    this.featureTypeFactory = featureTypeFactory;
  }

  /**
   * Falls back to EPSG:5186 when the job has no 'crs' parameter; the code is decoded only in open,
   * so an invalid value fails there as an ItemStreamException.
   */
  @Value("#{jobParameters['crs'] ?: 'EPSG:5186'}")
  private String crsCode;

  private String outputPath;
  private String mapId;

  /**
   * dataStore, transaction and featureStore are created together in open and used by write;
   * cleanup closes and nulls the first two, after which afterStep has no transaction to commit.
   */
  private ShapefileDataStore dataStore;
  private Transaction transaction;
  private SimpleFeatureStore featureStore;
  private SimpleFeatureType featureType;

  private int chunkCount = 0;
  private int totalRecordCount = 0;
  /**
   * Stays null unless beforeStep finds a geometry type in the job context; open replaces null with
   * Geometry.class, so the schema always receives a geometry class.
   */
  private Class<?> geometryType;

  /** Initialize from step-scoped execution context */
  @BeforeStep
  public void beforeStep(StepExecution stepExecution) {
    ExecutionContext executionContext = stepExecution.getExecutionContext();
    this.mapId = executionContext.getString("mapId");
    this.outputPath = executionContext.getString("outputPath");

    log.info("MapIdShapefileWriter initialized for map_id: {}, output: {}", mapId, outputPath);

    // The value is read from the job's context rather than the step's; a value such as
    // "ST_Polygon" becomes Polygon.class once the factory strips "ST_", and an unknown name
    // becomes Geometry.class.
    String geometryTypeStr =
        stepExecution.getJobExecution().getExecutionContext().getString("geometryType", null);
    if (geometryTypeStr != null) {
      this.geometryType = featureTypeFactory.parseGeometryType(geometryTypeStr);
      log.debug("Geometry type from validation: {}", this.geometryType.getSimpleName());
    }

    // Create output directory if it doesn't exist
    try {
      Path outputDir = Paths.get(outputPath).getParent();
      if (outputDir != null && !Files.exists(outputDir)) {
        Files.createDirectories(outputDir);
        log.info("Created output directory for map_id {}: {}", mapId, outputDir);
      }
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create output directory for map_id: " + mapId, e);
    }
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    log.info("Opening shapefile writer for map_id: {}", mapId);

    try {
      // Parse CRS
      CoordinateReferenceSystem crs = CRS.decode(crsCode);

      // Use geometry type from validation, or fall back to Geometry.class
      if (geometryType == null) {
        // The factory maps null to Geometry.class, so this keeps the schema built below from
        // getting a null geometry binding.
        geometryType = featureTypeFactory.parseGeometryType(null);
        log.warn("Geometry type not set for map_id {}, using default: Geometry.class", mapId);
      }

      featureType = featureTypeFactory.createFeatureType(crs, geometryType);

      // Create Shapefile DataStore
      File shpFile = new File(outputPath);

      ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
      Map<String, Serializable> params = new HashMap<>();
      params.put("url", shpFile.toURI().toURL());
      // Requests a spatial index alongside the shapefile when the data store is created.
      params.put("create spatial index", Boolean.TRUE);

      dataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
      // Writes the empty shapefile with this schema; features added later must match this feature
      // type's attribute layout.
      dataStore.createSchema(featureType);

      // Start transaction
      transaction = new DefaultTransaction("create-" + mapId);
      // A shapefile data store holds a single type, so the first name is the type whose schema was
      // just created.
      String typeName = dataStore.getTypeNames()[0];
      featureStore = (SimpleFeatureStore) dataStore.getFeatureSource(typeName);
      // With the transaction bound, each addFeatures call accumulates until afterStep commits, so
      // no chunk is written to the files on its own.
      featureStore.setTransaction(transaction);

      log.info("ShapefileDataStore initialized for map_id: {}", mapId);

    } catch (FactoryException e) {
      throw new ItemStreamException("Invalid CRS code: " + crsCode, e);
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create shapefile for map_id " + mapId, e);
    }
  }

  /** Write a chunk of features to Shapefile within transaction. */
  @Override
  public void write(Chunk<? extends SimpleFeature> chunk) throws Exception {
    if (chunk.isEmpty()) {
      return;
    }

    chunkCount++;

    // The item list is cast unchecked to List<SimpleFeature> so ListFeatureCollection can wrap it
    // with the schema from open; addFeatures then inserts the whole chunk through the transaction.
    List<? extends SimpleFeature> items = chunk.getItems();
    int chunkSize = items.size();
    totalRecordCount += chunkSize;

    log.debug(
        "[map_id: {}] Writing chunk #{} with {} features (total: {})",
        mapId,
        chunkCount,
        chunkSize,
        totalRecordCount);

    // Convert to FeatureCollection
    ListFeatureCollection featureCollection =
        new ListFeatureCollection(featureType, (List<SimpleFeature>) items);

    // Batch insert
    featureStore.addFeatures(featureCollection);

    log.debug("[map_id: {}] Chunk #{} written successfully", mapId, chunkCount);
  }

  /** After step completion - commit transaction. */
  @AfterStep
  public void afterStep(StepExecution stepExecution) {
    log.info(
        "[map_id: {}] All chunks written. Committing {} records in {} chunks",
        mapId,
        totalRecordCount,
        chunkCount);

    // After onError the transaction is already null, so neither branch runs; otherwise COMPLETED
    // commits all chunks at once and any other status discards them all.
    try {
      // A step that failed or stopped after some chunks rolls back instead of committing them.
      if (transaction != null && stepExecution.getStatus() != BatchStatus.COMPLETED) {
        transaction.rollback();
        log.info("[map_id: {}] Transaction rolled back: step ended with status {}",
            mapId, stepExecution.getStatus());
      } else if (transaction != null) {
        transaction.commit();
        log.info("[map_id: {}] Transaction committed successfully", mapId);
      }
    } catch (IOException e) {
      log.error("[map_id: {}] Failed to commit transaction", mapId, e);
      throw new ItemStreamException("Failed to commit shapefile transaction for map_id: " + mapId, e);
    } finally {
      // Runs even when commit or rollback throws, so the transaction is closed and the store
      // disposed on every path.
      cleanup();
    }
  }

  @Override
  public void close() throws ItemStreamException {
    cleanup();
  }

  /** Handle write errors - rollback transaction. */
  @OnWriteError
  public void onError(Exception exception, Chunk<? extends SimpleFeature> chunk) {
    log.error(
        "[map_id: {}] Error writing chunk #{}: {}", mapId, chunkCount, exception.getMessage(), exception);

    // Rollback must come before cleanup, because cleanup closes and nulls the transaction.
    try {
      if (transaction != null) {
        transaction.rollback();
        log.info("[map_id: {}] Transaction rolled back", mapId);
      }

      // The store is disposed before deletion so its component files are no longer held open.
      cleanup();
      // Delete partial shapefile with its sibling component files
      String basePath = outputPath.replaceAll("(?i)\\.shp$", "");
      // basePath drops a final ".shp" in any letter case, so "/out/A1.SHP" gives "/out/A1" and
      // each sibling such as "/out/A1.dbf" is deleted if it exists; a path without the extension
      // is used unchanged as the base.
      for (String extension : List.of(".shp", ".shx", ".dbf", ".prj", ".cpg", ".qix", ".fix")) {
        if (new File(basePath + extension).delete()) {
          log.info("[map_id: {}] Deleted partial shapefile component: {}", mapId, extension);
        }
      }
    } catch (IOException e) {
      log.error("[map_id: {}] Failed to rollback transaction", mapId, e);
    } finally {
      // A repeated cleanup does nothing to fields already nulled, and it still runs if rollback
      // throws.
      cleanup();
    }
  }

  /**
   * Closes the transaction before disposing the store and nulls both, so later calls from
   * afterStep, close or onError do nothing; a failure to close the transaction is only logged.
   */
  private void cleanup() {
    if (transaction != null) {
      try {
        transaction.close();
      } catch (IOException e) {
        log.warn("[map_id: {}] Failed to close transaction", mapId, e);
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
    // Records the running counters in the execution context; open never reads them back.
    executionContext.putInt("chunkCount", chunkCount);
    executionContext.putInt("totalRecordCount", totalRecordCount);
  }
}
