/*
 * Startup entry point that Spring Boot calls with the raw command-line arguments and that picks
 * one of two modes. If the upload-shp option is present, it uploads a shapefile to GeoServer
 * through the registration service and then returns. Otherwise it logs the converter settings from
 * the bound properties and runs the full conversion. A failed conversion ends the process with
 * status 1. A failed upload is logged and its exception is rethrown.
 */
package com.lanvalin.makesample.cli;

import com.lanvalin.makesample.config.ConverterProperties;
import com.lanvalin.makesample.service.GeoServerRegistrationService;
import com.lanvalin.makesample.service.ShapefileConverterService;

import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.stereotype.Component;

@Component
public class ConverterCommandLineRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ConverterCommandLineRunner.class);

    private final ShapefileConverterService converterService;
    private final GeoServerRegistrationService geoServerService;
    private final ConverterProperties converterProperties;

    public ConverterCommandLineRunner(
            ShapefileConverterService converterService,
            GeoServerRegistrationService geoServerService,
            ConverterProperties converterProperties) {
        this.converterService = converterService;
        this.geoServerService = geoServerService;
        this.converterProperties = converterProperties;
    }

    @Override
    public void run(String... args) throws Exception {

        // Wrapping the array lets options written as --name=value be looked up by name instead of
        // scanning the strings by hand.
        ApplicationArguments appArgs = new DefaultApplicationArguments(args);

        // getOptionValues returns null when the option is absent, so the log shows null rather
        // than an empty list.
        List<String> profiles = appArgs.getOptionValues("spring.profiles.active");
        log.info("profiles.active={}", profiles);

        // 업로드 모드면 여기서 처리하고 종료
        if (appArgs.containsOption("upload-shp")) {
            // Returning here keeps upload mode from also triggering a conversion run.
            handleRegistration(appArgs);
            return;
        }

        // 변환 모드
        log.info("=== PostgreSQL to Shapefile Converter ===");
        log.info("Inference ID: {}", converterProperties.getInferenceId());

        List<String> mapIds = converterProperties.getMapIds();
        // A null or an empty list both give the same "not specified" log line; only the message
        // differs here.
        if (mapIds != null && !mapIds.isEmpty()) {
            log.info("Map IDs to process: {}", mapIds);
        } else {
            log.info("Map IDs: <not specified - will create merged shapefile>");
        }

        log.info("Batch IDs: {}", converterProperties.getBatchIds());
        log.info("Output directory: {}", converterProperties.getOutputBaseDir());
        log.info("CRS: {}", converterProperties.getCrs());
        log.info("==========================================");

        try {
            converterService.convertAll();
            log.info("Conversion process completed successfully");
        } catch (Exception e) {
            log.error("Conversion process failed: {}", e.getMessage(), e);
            // Exiting with status 1 gives scripts a non-zero exit code instead of letting the
            // exception reach the Spring startup.
            System.exit(1);
        }
    }

    private void handleRegistration(ApplicationArguments appArgs) {

        // --help/-h: 업로드 없이 사용법만 출력하고 종료
        if (appArgs.containsOption("help") || appArgs.containsOption("h")) {
            printUsage();
            return;
        }

        // An option given with no value, as a bare --upload-shp, yields an empty list, which
        // firstOption turns into null, so it falls into the usage branch below.
        String filePath = firstOption(appArgs, "upload-shp");
        String layerName = firstOption(appArgs, "layer");

        if (filePath == null || filePath.isBlank()) {
            log.info("No upload requested. Use --upload-shp option to upload a shapefile.");
            printUsage();
            return;
        }

        // 레이어명 기본값 = 파일명(확장자 제거)
        if (layerName == null || layerName.isBlank()) {
            String fileName = Paths.get(filePath).getFileName().toString();
            // The case-insensitive pattern removes only a trailing .zip or .shp. For example,
            // /data/Roads.SHP becomes Roads, while roads.dbf keeps its extension.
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
            // The exception is rethrown so the failure propagates out of run. handleRegistration
            // declares no checked exceptions, so this compiles only because the upload call throws
            // nothing checked.
            throw e;
        }
    }

    /**
     * Only the first value is used when the option is repeated. It returns null when the option is
     * absent or has no value.
     */
    private String firstOption(ApplicationArguments appArgs, String key) {
        List<String> v = appArgs.getOptionValues(key);
        return (v == null || v.isEmpty()) ? null : v.get(0);
    }

    /**
     * It tries the parsed --name=value form first, then falls back to the space-separated form,
     * which Spring treats as a value-less option followed by a non-option argument.
     */
    private String getOptionValue(ApplicationArguments args, String optionName) {
        // First try ApplicationArguments way
        if (args.getOptionValues(optionName) != null && !args.getOptionValues(optionName).isEmpty()) {
            return args.getOptionValues(optionName).get(0);
        }

        // Fallback: manually parse from source args
        String[] sourceArgs = args.getSourceArgs();
        // Stopping one short of the end keeps i + 1 in range. For example, in "--layer roads" the
        // value is roads, but "--layer --help" returns nothing because the next token starts with
        // --.
        for (int i = 0; i < sourceArgs.length - 1; i++) {
            if (sourceArgs[i].equals("--" + optionName)) {
                String nextArg = sourceArgs[i + 1];
                if (!nextArg.startsWith("--")) {
                    return nextArg;
                }
            }
        }

        return null;
    }

    /**
     * The help text goes straight to standard output rather than through the logger, so logging
     * configuration does not hide it.
     */
    private void printUsage() {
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
