/*
 * Spring Boot command line entry that picks one of three paths from the arguments. --upload-shp
 * sends a shapefile to GeoServer through the registration service and stops. --batch or
 * --use-batch launches mergedModeJob with job parameters derived from ConverterProperties,
 * including the output paths the job's writers read. Any other invocation runs the legacy
 * converterService.convertAll. Batch and legacy failures end the process with exit code 1, while
 * upload failures are rethrown out of run.
 */
package com.lanvalin.makesample.cli;

import com.lanvalin.makesample.config.ConverterProperties;
import com.lanvalin.makesample.service.GeoServerRegistrationService;
import com.lanvalin.makesample.service.ShapefileConverterService;

import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.stereotype.Component;

/**
 * Converter Command Line Runner
 *
 * <p>Supports two execution modes: - Spring Batch mode: Use --batch or --use-batch argument -
 * Legacy mode: Default behavior
 */
@Component
public class ConverterCommandLineRunner implements CommandLineRunner {

  private static final Logger log = LoggerFactory.getLogger(ConverterCommandLineRunner.class);

  private final ShapefileConverterService converterService;
  private final GeoServerRegistrationService geoServerService;
  private final ConverterProperties converterProperties;
  private final JobLauncher jobLauncher;
  private final Job mergedModeJob;

  public ConverterCommandLineRunner(
      ShapefileConverterService converterService,
      GeoServerRegistrationService geoServerService,
      ConverterProperties converterProperties,
      JobLauncher jobLauncher,
      Job mergedModeJob) {
    this.converterService = converterService;
    this.geoServerService = geoServerService;
    this.converterProperties = converterProperties;
    this.jobLauncher = jobLauncher;
    this.mergedModeJob = mergedModeJob;
  }

  @Override
  public void run(String... args) throws Exception {
    // Re-parses the raw arguments so --key=value options and plain arguments can be queried
    // separately.
    ApplicationArguments appArgs = new DefaultApplicationArguments(args);

    List<String> profiles = appArgs.getOptionValues("spring.profiles.active");
    log.info("profiles.active={}", profiles);

    // Handle upload-shp mode separately (not related to batch processing)
    if (appArgs.containsOption("upload-shp")) {
      handleRegistration(appArgs);
      return;
    }

    // Check for batch mode (--batch or --use-batch)
    boolean useBatchMode = appArgs.containsOption("batch") || appArgs.containsOption("use-batch");

    if (useBatchMode) {
      handleBatchMode(appArgs);
    } else {
      // Legacy mode
      log.warn("Running in LEGACY mode. Consider using --batch flag for better performance.");
      log.info("=== PostgreSQL to Shapefile Converter (Legacy) ===");
      log.info("Inference ID: {}", converterProperties.getInferenceId());

      List<String> mapIds = converterProperties.getMapIds();
      if (mapIds != null && !mapIds.isEmpty()) {
        log.info("Map IDs to process: {}", mapIds);
      } else {
        log.info("Map IDs: <not specified - will create merged shapefile>");
      }

      log.info("Batch IDs: {}", converterProperties.getBatchIds());
      log.info("Output directory: {}", converterProperties.getOutputBaseDir());
      log.info("CRS: {}", converterProperties.getCrs());
      log.info("==========================================");

      // Failures are caught here and turned into exit code 1, so the process status shows the
      // conversion failed.
      try {
        converterService.convertAll();
        log.info("Conversion process completed successfully");
      } catch (Exception e) {
        log.error("Conversion process failed: {}", e.getMessage(), e);
        System.exit(1);
      }
    }
  }

  /** Handle Spring Batch mode execution */
  private void handleBatchMode(ApplicationArguments appArgs) throws Exception {
    log.info("=== Spring Batch Mode: Shapefile Converter ===");
    log.info("Inference ID: {}", converterProperties.getInferenceId());
    log.info("Batch IDs: {}", converterProperties.getBatchIds());
    log.info("Output directory: {}", converterProperties.getOutputBaseDir());
    log.info("CRS: {}", converterProperties.getCrs());
    log.info("Chunk size: {}", converterProperties.getBatch().getChunkSize());
    log.info("==============================================");

    // Build job parameters
    JobParameters jobParams = buildJobParameters(appArgs);

    // Launch the merged mode job
    JobExecution execution = jobLauncher.run(mergedModeJob, jobParams);

    log.info("==============================================");
    log.info("Job Execution Status: {}", execution.getStatus());
    log.info("Exit Status: {}", execution.getExitStatus());

    // A failed job ends the process with exit code 1; other statuses fall through to the success
    // log.
    if (execution.getStatus().isUnsuccessful()) {
      log.error("Job execution failed");
      System.exit(1);
    }

    log.info("Job completed successfully");
  }

  /** Build job parameters from converter properties and command line arguments */
  private JobParameters buildJobParameters(ApplicationArguments appArgs) {
    JobParametersBuilder builder = new JobParametersBuilder();

    // Required parameters
    builder.addString("inferenceId", converterProperties.getInferenceId());
    builder.addString("batchIds", joinBatchIds(converterProperties.getBatchIds()));
    builder.addString("crs", converterProperties.getCrs());
    // The current time makes each run's parameters distinct, so the launcher starts a new job
    // instance instead of refusing one that already completed with the same values.
    builder.addLong("timestamp", System.currentTimeMillis());

    // Derived parameters (calculated from properties)
    String outputDir =
        Paths.get(converterProperties.getOutputBaseDir(), converterProperties.getInferenceId(), "merge")
            .toString();

    String shapefilePath =
        Paths.get(outputDir, converterProperties.getInferenceId() + ".shp").toString();
    String geoJsonPath =
        Paths.get(outputDir, converterProperties.getInferenceId() + ".geojson").toString();

    // The shapefile writer reads this parameter as its target file.
    builder.addString("outputPath", shapefilePath);
    builder.addString("geoJsonOutputPath", geoJsonPath);

    // ZIP packaging
    builder.addString("zipBaseName", converterProperties.getInferenceId());
    String layerName = "inference_" + converterProperties.getInferenceId();
    builder.addString("layerName", layerName);

    // GeoServer parameters (optional)
    boolean geoServerEnabled = appArgs.containsOption("geoserver.enabled")
        && Boolean.parseBoolean(firstOption(appArgs, "geoserver.enabled"));
    builder.addString("geoserver.enabled", String.valueOf(geoServerEnabled));

    // Fetch size for cursor streaming
    builder.addLong("fetchSize", (long) converterProperties.getBatch().getFetchSize());

    return builder.toJobParameters();
  }

  /** Join batch IDs list into comma-separated string. */
  private String joinBatchIds(List<Long> batchIds) {
    // An empty or missing list stops the run before any job parameters exist.
    if (batchIds == null || batchIds.isEmpty()) {
      throw new IllegalStateException("batch-ids must be specified");
    }
    // A list of 3 and 7 becomes "3,7".
    return String.join(",", batchIds.stream().map(String::valueOf).toArray(String[]::new));
  }

  private String firstOption(ApplicationArguments appArgs, String key) {
    List<String> values = appArgs.getOptionValues(key);
    // Returns the first value only; later repeats of the option are ignored.
    return (values == null || values.isEmpty()) ? null : values.get(0);
  }

  /**
   * Handle GeoServer shapefile registration
   * Usage: java -jar shp-exporter.jar --upload-shp /path/to/file.shp [--layer layer_name]
   */
  private void handleRegistration(ApplicationArguments appArgs) {
    // A single-dash -h is not parsed as an option by Spring, so it is looked for among the
    // non-option arguments.
    if (appArgs.containsOption("help") || appArgs.containsOption("h")
        || appArgs.getNonOptionArgs().contains("-h")) {
      printUsage();
      return;
    }

    String filePath = getOptionValue(appArgs, "upload-shp");
    String layerName = getOptionValue(appArgs, "layer");

    // An empty path prints usage and returns without uploading or failing.
    if (filePath == null || filePath.isBlank()) {
      log.info("No upload requested. Use --upload-shp option to upload a shapefile.");
      printUsage();
      return;
    }

    // Default layer name from filename
    if (layerName == null || layerName.isBlank()) {
      String fileName = Paths.get(filePath).getFileName().toString();
      // "/x/roads.ZIP" gives the layer name "roads"; other extensions are kept in the name.
      layerName = fileName.replaceAll("(?i)\\.(zip|shp)$", "");
    }

    log.info("========================================");
    log.info("Shapefile Upload to GeoServer");
    log.info("========================================");
    log.info("Input File: {}", filePath);
    log.info("Layer Name: {}", layerName);
    log.info("========================================");

    try {
      geoServerService.uploadShapefileZip(filePath, layerName);

      log.info("========================================");
      log.info("Upload completed successfully!");
      log.info("========================================");
    } catch (Exception e) {
      log.error("========================================");
      log.error("Upload failed: {}", e.getMessage(), e);
      log.error("========================================");
      // Rethrown rather than exiting, so the failure propagates out of run.
      throw e;
    }
  }

  /**
   * Get option value from ApplicationArguments
   * Supports both --key=value and --key value formats
   */
  private String getOptionValue(ApplicationArguments args, String optionName) {
    // Try ApplicationArguments first (supports --key=value format)
    if (args.getOptionValues(optionName) != null && !args.getOptionValues(optionName).isEmpty()) {
      return args.getOptionValues(optionName).get(0);
    }

    // Try raw args (supports --key value format)
    String[] sourceArgs = args.getSourceArgs();
    // Stops one short of the end so sourceArgs[i + 1] is always in bounds; a flag given last
    // yields null.
    for (int i = 0; i < sourceArgs.length - 1; i++) {
      if (sourceArgs[i].equals("--" + optionName)) {
        String nextArg = sourceArgs[i + 1];
        // Make sure next arg is not another option
        if (!nextArg.startsWith("--")) {
          return nextArg;
        }
      }
    }

    return null;
  }

  /**
   * Print usage information
   */
  private void printUsage() {
    // Printed to standard output rather than the log, so it shows regardless of logging
    // configuration.
    System.out.println();
    System.out.println("Usage: java -jar shp-exporter.jar [OPTIONS]");
    System.out.println();
    System.out.println("Options:");
    System.out.println("  --upload-shp <file-path>        Upload shapefile to GeoServer (.shp or .zip)");
    System.out.println("  --layer <layer-name>            Specify layer name (optional, defaults to filename)");
    System.out.println("  --help, -h                      Show this help message");
    System.out.println();
    System.out.println("Examples:");
    System.out.println("  # Upload ZIP file directly");
    System.out.println("  java -jar shp-exporter.jar --upload-shp /path/to/shapefile.zip");
    System.out.println();
    System.out.println("  # Upload .shp file (will auto-create ZIP with related files)");
    System.out.println("  java -jar shp-exporter.jar --upload-shp /path/to/shapefile.shp");
    System.out.println();
    System.out.println("  # Specify custom layer name");
    System.out.println("  java -jar shp-exporter.jar --upload-shp /path/to/shapefile.shp --layer my_layer");
    System.out.println();
  }
}
