/*
 * Streams simple features into one GeoJSON FeatureCollection file whose path is the job parameter
 * 'geoJsonOutputPath'. beforeStep creates the parent directory, open truncates the file and writes
 * the collection's opening, and each write appends its chunk with commas between features.
 * afterStep closes the array and object only for a completed step. The stream and the first-chunk
 * flag are shared state, so the calls must come in that order on one step-scoped instance; a write
 * error or an incomplete step closes the stream and deletes the partial file.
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Simple GeoJSON Writer with Chunk-based Streaming Write.
 *
 * <p>Writes GeoJSON features in FeatureCollection format.
 */
@Component
@StepScope
public class StreamingGeoJsonWriter implements ItemStreamWriter<SimpleFeature> {

  private static final Logger log = LoggerFactory.getLogger(StreamingGeoJsonWriter.class);

  /**
   * Resolved from job parameters when the step-scoped bean is created, so every method below sees
   * the same path; unlike the map_id writers, nothing here varies per map_id.
   */
  @Value("#{jobParameters['geoJsonOutputPath']}")
  private String outputPath;

  private FileOutputStream outputStream;
  private FeatureJSON featureJSON;

  private int chunkCount = 0;
  private int totalRecordCount = 0;
  /**
   * Cleared only after a non-empty chunk, since an empty chunk returns before the loop; it decides
   * whether the very first feature gets a leading comma.
   */
  private boolean isFirstChunk = true;

  @BeforeStep
  public void beforeStep() {
    // Create output directory if needed
    try {
      // A bare file name has no parent, so no directory is created and the file is written in the
      // working directory.
      Path outputDir = Paths.get(outputPath).getParent();
      if (outputDir != null && !Files.exists(outputDir)) {
        Files.createDirectories(outputDir);
        log.info("Created output directory for GeoJSON: {}", outputDir);
      }
    } catch (IOException e) {
      throw new ItemStreamException("Failed to create output directory", e);
    }
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    log.info("Opening StreamingGeoJsonWriter for: {}", outputPath);

    try {
      File geoJsonFile = new File(outputPath);
      // Opening the stream truncates any file already at this path.
      outputStream = new FileOutputStream(geoJsonFile);
      featureJSON = new FeatureJSON();

      // Write GeoJSON header
      String header = "{\"type\":\"FeatureCollection\",\"features\":[";
      outputStream.write(header.getBytes());

      log.info("GeoJSON file initialized successfully");

    } catch (IOException e) {
      throw new ItemStreamException("Failed to open GeoJSON file: " + outputPath, e);
    }
  }

  @Override
  public void write(Chunk<? extends SimpleFeature> chunk) throws Exception {
    if (chunk.isEmpty()) return;

    chunkCount++;
    List<? extends SimpleFeature> items = chunk.getItems();
    int chunkSize = items.size();
    totalRecordCount += chunkSize;

    log.debug(
        "Writing chunk #{} to GeoJSON with {} features (total so far: {})",
        chunkCount,
        chunkSize,
        totalRecordCount);

    // Write features with comma separator (except first)
    for (int i = 0; i < items.size(); i++) {
      SimpleFeature feature = items.get(i);
      // Example: chunks of two and then one feature write f1, ",f2", then ",f3", so the array
      // reads [f1,f2,f3] once the footer is added.
      if (!isFirstChunk || i > 0) {
        outputStream.write(",".getBytes());
      }
      featureJSON.writeFeature(feature, outputStream);
    }
    isFirstChunk = false;

    log.debug("Chunk #{} written to GeoJSON successfully", chunkCount);
  }

  @AfterStep
  public void afterStep(StepExecution stepExecution) {
    log.info(
        "All chunks written to GeoJSON. Total {} records in {} chunks",
        totalRecordCount,
        chunkCount);

    // The status is saved before the try so the deletion after the finally block can use it once
    // cleanup has released the stream.
    boolean completed = stepExecution.getStatus() == BatchStatus.COMPLETED;
    try {
      // A stream already closed by onError gets no footer, because its file has been deleted. A
      // step that did not complete gets none either; its partial file is deleted below.
      if (outputStream != null && completed) {
        // Write GeoJSON footer
        String footer = "]}";
        outputStream.write(footer.getBytes());
        outputStream.flush();

        log.info("GeoJSON file finalized successfully");
      }
    } catch (IOException e) {
      log.error("Failed to finalize GeoJSON file", e);
      throw new ItemStreamException("Failed to finalize GeoJSON file", e);
    } finally {
      cleanup();
    }
    // delete returns false if onError already removed the file, so nothing is logged in that case.
    if (!completed && new File(outputPath).delete()) {
      log.info("Deleted partial GeoJSON file of a step ended with status {}: {}",
          stepExecution.getStatus(), outputPath);
    }
  }

  @Override
  public void close() throws ItemStreamException {
    cleanup();
  }

  @OnWriteError
  public void onError(Exception exception, Chunk<? extends SimpleFeature> chunk) {
    log.error(
        "Error writing chunk #{} to GeoJSON: {}",
        chunkCount,
        exception.getMessage(),
        exception);

    // Closing the stream first releases the file so the delete below can remove it.
    cleanup();

    // Delete partial file
    try {
      File geoJsonFile = new File(outputPath);
      if (geoJsonFile.exists()) {
        geoJsonFile.delete();
        log.info("Deleted partial GeoJSON file: {}", outputPath);
      }
    } catch (Exception e) {
      log.warn("Failed to delete partial GeoJSON file", e);
    }
  }

  /**
   * The stream is nulled after closing, so repeated calls from onError, afterStep and close do
   * nothing; a close failure is only logged.
   */
  private void cleanup() {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        log.warn("Failed to close GeoJSON output stream", e);
      }
      outputStream = null;
    }
  }

  @Override
  public void update(ExecutionContext executionContext) throws ItemStreamException {
    // Saves the running counters into the execution context; open never restores them.
    executionContext.putInt("chunkCount", chunkCount);
    executionContext.putInt("totalRecordCount", totalRecordCount);
  }
}
