/*
 * Streams the simple features of one map_id into a single GeoJSON FeatureCollection file, taking
 * the path and map_id from the step's execution context. beforeStep reads both values and creates
 * the parent directory. open truncates the file and writes the opening of the collection, and each
 * write appends its chunk's features with commas between them. afterStep appends the closing
 * brackets only when the step completed. The open stream and the first-chunk flag are shared by
 * these calls, so they must run in that order on one instance; on a write error, or a step that
 * did not complete, the partial file is closed and deleted instead of finished.
 */
package com.lanvalin.makesample.batch.writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.geojson.feature.FeatureJSON;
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
import org.springframework.stereotype.Component;

/**
 * GeoJSON Writer with Chunk-based Streaming Write using MapId list partitioning with step-scoped
 * file paths.
 *
 * <p>Writes GeoJSON features in FeatureCollection format. Each writer instance handles one step's
 * data and creates its own output file.
 *
 * @see MapIdShapefileWriter
 */
@Component
@StepScope
public class MapIdGeoJsonWriter implements ItemStreamWriter<SimpleFeature> {

  private static final Logger log = LoggerFactory.getLogger(MapIdGeoJsonWriter.class);

  /**
   * Set in beforeStep from the execution context key "geoJsonOutputPath"; open, afterStep and
   * onError all use it, so beforeStep must have run first.
   */
  private String outputPath;
  private String mapId;

  private FileOutputStream outputStream;
  private FeatureJSON featureJSON;

  /**
   * These counters only grow within one instance; update saves them into the execution context,
   * but nothing here reads them back, so each new instance starts from zero.
   */
  private int chunkCount = 0;
  private int totalRecordCount = 0;
  /**
   * Stays true until the first non-empty chunk is written, because an empty chunk returns from
   * write before reaching the flag and so never uses up the no-comma position.
   */
  private boolean isFirstChunk = true;

  @BeforeStep
  public void beforeStep(StepExecution stepExecution) {
    ExecutionContext executionContext = stepExecution.getExecutionContext();
    this.mapId = executionContext.getString("mapId");
    this.outputPath = executionContext.getString("geoJsonOutputPath");

    log.info("MapIdGeoJsonWriter initialized for map_id: {}, output: {}", mapId, outputPath);

    // Create output directory if needed
    try {
      // getParent is null for a bare file name such as "out.geojson"; the file then goes in the
      // working directory and no directory is created.
      Path outputDir = Paths.get(outputPath).getParent();
      if (outputDir != null && !Files.exists(outputDir)) {
        Files.createDirectories(outputDir);
        log.info("Created output directory for map_id {} GeoJSON: {}", mapId, outputDir);
      }
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create output directory for map_id: " + mapId, e);
    }
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    log.info("Opening GeoJSON writer for map_id: {}", mapId);

    try {
      File geoJsonFile = new File(outputPath);
      // FileOutputStream truncates any file already at this path, so a rerun starts the collection
      // again rather than appending to old content.
      outputStream = new FileOutputStream(geoJsonFile);
      featureJSON = new FeatureJSON();

      // Write GeoJSON header
      String header = "{\"type\":\"FeatureCollection\",\"features\":[";
      outputStream.write(header.getBytes());

      log.info("GeoJSON file initialized for map_id: {}", mapId);

    } catch (IOException e) {
      throw new ItemStreamException("Failed to open GeoJSON file for map_id " + mapId, e);
    }
  }

  @Override
  public void write(Chunk<? extends SimpleFeature> chunk) throws Exception {
    if (chunk.isEmpty()) {
      return;
    }

    chunkCount++;

    List<? extends SimpleFeature> items = chunk.getItems();
    int chunkSize = items.size();
    totalRecordCount += chunkSize;

    log.debug(
        "[map_id: {}] Writing chunk #{} to GeoJSON with {} features (total: {})",
        mapId,
        chunkCount,
        chunkSize,
        totalRecordCount);

    // Write features with comma separator (except first)
    for (int i = 0; i < items.size(); i++) {
      SimpleFeature feature = items.get(i);

      // Trace: a first chunk of three features writes f1, ",f2", ",f3", and every feature of a
      // later chunk gets a leading comma, giving exactly one comma between neighbours across chunk
      // boundaries and none before the first.
      if (!isFirstChunk || i > 0) {
        outputStream.write(",".getBytes());
      }

      featureJSON.writeFeature(feature, outputStream);
    }

    isFirstChunk = false;

    log.debug("[map_id: {}] Chunk #{} written to GeoJSON successfully", mapId, chunkCount);
  }

  @AfterStep
  public void afterStep(StepExecution stepExecution) {
    log.info(
        "[map_id: {}] All chunks written to GeoJSON. Total {} records in {} chunks",
        mapId,
        totalRecordCount,
        chunkCount);

    // The status is saved before the try so the deletion after the finally block can use it once
    // cleanup has released the stream.
    boolean completed = stepExecution.getStatus() == BatchStatus.COMPLETED;
    try {
      // After a write error, onError has already closed and nulled the stream, so no footer is
      // written to the deleted file. A step that did not complete gets no footer either; its
      // partial file is deleted below.
      if (outputStream != null && completed) {
        // Write GeoJSON footer
        String footer = "]}";
        outputStream.write(footer.getBytes());
        outputStream.flush();

        log.info("[map_id: {}] GeoJSON file finalized successfully", mapId);
      }
    } catch (IOException e) {
      log.error("[map_id: {}] Failed to finalize GeoJSON file", mapId, e);
      throw new ItemStreamException("Failed to finalize GeoJSON file for map_id: " + mapId, e);
    } finally {
      cleanup();
    }
    // This runs after cleanup so the file is no longer held open; delete returns false when
    // onError has already removed the file, so nothing is logged in that case.
    if (!completed && new File(outputPath).delete()) {
      log.info("[map_id: {}] Deleted partial GeoJSON file of a step ended with status {}",
          mapId, stepExecution.getStatus());
    }
  }

  @Override
  public void close() throws ItemStreamException {
    cleanup();
  }

  @OnWriteError
  public void onError(Exception e, Chunk<? extends SimpleFeature> items) {
    log.error(
        "[map_id: {}] Error writing chunk #{} to GeoJSON: {}",
        mapId,
        chunkCount,
        e.getMessage(),
        e);

    // Closing the stream first releases the file before the delete below.
    cleanup();

    // Delete partial file
    try {
      File geoJsonFile = new File(outputPath);
      if (geoJsonFile.exists()) {
        geoJsonFile.delete();
        log.info("[map_id: {}] Deleted partial GeoJSON file", mapId);
      }
    } catch (Exception ex) {
      log.warn("[map_id: {}] Failed to delete partial GeoJSON file", mapId, ex);
    }
  }

  /**
   * The field is nulled after closing, so onError, afterStep and close can each call this without
   * closing the stream twice; a close failure is only logged.
   */
  private void cleanup() {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        log.warn("[map_id: {}] Failed to close GeoJSON output stream", mapId, e);
      }
      outputStream = null;
    }
  }

  @Override
  public void update(ExecutionContext executionContext) throws ItemStreamException {
    // Stores the running counters in the execution context under fixed keys; they serve reporting
    // only, since open does not restore them.
    executionContext.putInt("chunkCount", chunkCount);
    executionContext.putInt("totalRecordCount", totalRecordCount);
  }
}
