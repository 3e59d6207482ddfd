/*
 * Turns inference results from the repository into shapefile and GeoJSON outputs, using a run mode
 * picked from configuration. convertAll is the only public entry: it requires batch ids and then
 * chooses a per-map, a merged or a resolved-per-map run. Each path queries the repository and
 * rejects mixed geometry types with validateGeometries. It then passes the same result list and
 * configured CRS to ShapefileWriter and GeoJsonWriter. Per-map runs write under
 * base/inference-id/map-id and log failures without stopping, while the merged run writes under
 * base/inference-id/merge, zips the outputs and rethrows any failure.
 */
package com.lanvalin.makesample.service;

import com.lanvalin.makesample.config.ConverterProperties;
import com.lanvalin.makesample.exception.MixedGeometryException;
import com.lanvalin.makesample.model.InferenceResult;
import com.lanvalin.makesample.repository.InferenceResultRepository;
import com.lanvalin.makesample.writer.GeoJsonWriter;
import com.lanvalin.makesample.writer.ResultZipWriter;
import com.lanvalin.makesample.writer.ShapefileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ShapefileConverterService {

    private static final Logger log = LoggerFactory.getLogger(ShapefileConverterService.class);

    /**
     * Supplies batch ids, map ids, mode, output base directory, inference id and CRS code; every
     * conversion path calls its getters again rather than keeping copies.
     */
    private final ConverterProperties converterProperties;
    private final InferenceResultRepository repository;
    private final ShapefileWriter shapefileWriter;
    private final GeoJsonWriter geoJsonWriter;

    public ShapefileConverterService(ConverterProperties converterProperties,
                                     InferenceResultRepository repository,
                                     ShapefileWriter shapefileWriter,
                                     GeoJsonWriter geoJsonWriter) {
        this.converterProperties = converterProperties;
        this.repository = repository;
        this.shapefileWriter = shapefileWriter;
        this.geoJsonWriter = geoJsonWriter;
    }

    /**
     * Runs one conversion pass chosen from configuration, throwing IllegalStateException for
     * configuration errors before any directory or file is created.
     */
    public void convertAll() {
        List<String> mapIds = converterProperties.getMapIds();
        String mode = converterProperties.getMode();

        // 검증: batch-ids는 필수
        if (converterProperties.getBatchIds() == null || converterProperties.getBatchIds().isEmpty()) {
            throw new IllegalStateException("Configuration error: batch-ids must be specified");
        }

        // Normalizes the mode so matching ignores case and surrounding blanks: " merged " becomes
        // "MERGED", while a null or blank mode becomes empty and takes the automatic branch.
        String m = mode == null ? "" : mode.trim().toUpperCase();

        if (m.isEmpty()) {
            // Mode 미입력: map-ids 유무로 자동 판단
            if (mapIds != null && !mapIds.isEmpty()) {
                log.info("Starting shapefile conversion for {} map_ids: {}",
                        mapIds.size(), mapIds);
                convertByMapIds(mapIds);
            } else {
                log.info("Starting merged shapefile conversion (no map_ids specified)");
                convertMerged();
            }
            // Returning here keeps the empty mode out of the switch, whose default branch would
            // reject it as unsupported.
            return;
        }

        // Matches on the normalized value, while the default error message reports the raw
        // configured value.
        switch (m) {
            case "MERGED":
                log.info("Starting merged shapefile conversion");
                convertMerged();
                break;
            case "MAP_IDS":
                // Mode 명시적으로 지정됨 - map-ids 검증
                if (mapIds == null || mapIds.isEmpty()) {
                    throw new IllegalStateException(
                            "Configuration error: map-ids must be specified when mode=MAP_IDS");
                }
                log.info("Starting shapefile conversion for {} map_ids", mapIds.size());
                convertByMapIds(mapIds);
                break;
            case "RESOLVE":
                log.info("Starting shapefile conversion (map_ids resolved internally)");
                // RESOLVE ignores any configured map-ids and asks the repository which map ids
                // belong to the batch ids.
                convertByResolvedMapIds();
                break;
            default:
                throw new IllegalStateException(
                        "Configuration error: unsupported mode=" + mode +
                        " (supported: MERGED, MAP_IDS, RESOLVE)");
        }
    }

    /**
     * Converts each map id on its own: an exception from one is logged with its stack trace and
     * counted, the loop goes on, and nothing is rethrown. A map id with no results returns
     * normally and counts as a success. For ["A","B","C"] where B throws, the final log shows
     * Success: 2, Failures: 1.
     */
    private void convertByMapIds(List<String> mapIds) {
        int successCount = 0;
        int failureCount = 0;

        for (String mapId : mapIds) {
            try {
                convertSingle(mapId);
                successCount++;
            } catch (Exception e) {
                log.error("Failed to convert map_id {}: {}", mapId, e.getMessage(), e);
                failureCount++;
            }
        }

        log.info("Conversion completed. Success: {}, Failures: {}",
                successCount, failureCount);
    }

    /**
     * Writes every result for the batch ids into one shapefile, one GeoJSON and a zip, all named
     * after the inference id inside the merge directory. Unlike the per-map path, any failure is
     * logged and rethrown to the caller of convertAll.
     */
    private void convertMerged() {
        try {
            log.info("Processing all records for batch_ids: {}", converterProperties.getBatchIds());

            // Create output directory
            Path outputDir = createMergedOutputDirectory();

            // Query all results for the batch_ids without map_ids filter
            List<InferenceResult> results = repository.findByBatchIds(
                    converterProperties.getBatchIds()
            );

            // The merge directory already exists at this point, so an empty query leaves it with
            // no files and no zip.
            if (results.isEmpty()) {
                log.warn("No results found for batch_ids: {}", converterProperties.getBatchIds());
                return;
            }

            // Validate geometries
            validateGeometries(results);

            // Generate shapefile with inference_id as filename
            String filename = converterProperties.getInferenceId() + ".shp";
            // With inference id "inf1" this resolves to <base>/inf1/merge/inf1.shp, and the
            // shapefile store writes its companion files beside it under the same base name.
            String shapefilePath = outputDir.resolve(filename).toString();
            shapefileWriter.write(results, shapefilePath, converterProperties.getCrs());

            String geoJsonFilename = converterProperties.getInferenceId() + ".geojson";
            String geoJsonPath = outputDir.resolve(geoJsonFilename).toString();
            // Both writers must finish before the zip step below, which packs only files that
            // already exist under the inference-id base name.
            geoJsonWriter.write(results, geoJsonPath, converterProperties.getCrs());

            // 결과 디렉토리에 Zip 생성
            ResultZipWriter.createZip(outputDir, converterProperties.getInferenceId());

            log.info("Successfully created merged shapefile and GeoJSON with {} records from {} batch_ids",
                     results.size(), converterProperties.getBatchIds().size());

        } catch (Exception e) {
            log.error("Failed to create merged shapefile: {}", e.getMessage(), e);
            throw e;
        }
    }
    /**
     * 단일 mapId 처리 (shp + geojson).
     *
     * @param mapId 처리할 mapId
     */
    private void convertSingle(String mapId) {
        log.debug("Processing map_id: {}", mapId);

        // Create output directory
        Path outputDir = createOutputDirectory(mapId);

        // Query results
        List<InferenceResult> results = repository.findByMapId(
                converterProperties.getBatchIds(),
                mapId
        );

        // Returning without an exception makes the caller count this map id as a success, even
        // though only an empty directory was made.
        if (results.isEmpty()) {
            log.warn("No results found for map_id: {}", mapId);
            return;
        }

        // Validate geometries
        validateGeometries(results);

        // Generate shapefile
        String shapefilePath = outputDir.resolve(mapId + ".shp").toString();
        // Example: base "out", inference id "inf1" and map id "35810" give
        // out/inf1/35810/35810.shp; this path creates no zip.
        shapefileWriter.write(results, shapefilePath, converterProperties.getCrs());

        // Generate GeoJSON
        String geoJsonPath = outputDir.resolve(mapId + ".geojson").toString();
        geoJsonWriter.write(results, geoJsonPath, converterProperties.getCrs());

        log.info("Successfully created shapefile and GeoJSON for map_id {} with {} records", mapId, results.size());
    }

    /**
     * Looks up map ids from the batch ids and delegates to convertByMapIds, which absorbs per-map
     * failures, so only a failure of the lookup itself reaches the catch and is rethrown. An empty
     * lookup just logs zero successes and zero failures.
     */
    private void convertByResolvedMapIds() {
        try {
            log.info("Processing all records for batch_ids: {}", converterProperties.getBatchIds());

            // Query the map_ids belonging to the batch_ids
            List<String> results = repository.findMapIdByBatchIds(
                    converterProperties.getBatchIds()
            );

            convertByMapIds(results);

        } catch (Exception e) {
            log.error("Failed to create merged shapefile: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Builds <base>/<inference id>/<map id> and creates any missing parents, and an already
     * existing directory is not an error. IOException is wrapped unchecked so that convertByMapIds
     * counts it as a failure for that map id.
     */
    private Path createOutputDirectory(String mapId) {
        try {
            Path outputPath = Paths.get(
                    converterProperties.getOutputBaseDir(),
                    converterProperties.getInferenceId(),
                    mapId
            );
            Files.createDirectories(outputPath);
            log.debug("Created output directory: {}", outputPath);
            return outputPath;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create output directory for map_id: " + mapId, e);
        }
    }

    /**
     * Uses the same layout as the per-map directory, but with the fixed last segment "merge", so
     * all merged outputs for one inference id share one folder.
     */
    private Path createMergedOutputDirectory() {
        try {
            Path outputPath = Paths.get(
                    converterProperties.getOutputBaseDir(),
                    converterProperties.getInferenceId(),
                    "merge"
            );
            Files.createDirectories(outputPath);
            log.info("Created merged output directory: {}", outputPath);
            return outputPath;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create merged output directory", e);
        }
    }

    /**
     * Throws MixedGeometryException when non-null geometries have different type names, e.g.
     * {Polygon, MultiPolygon}, because both writers declare a single geometry class taken from the
     * first non-null geometry. Null geometries are skipped here. When every geometry is null this
     * only warns, and the writers then throw ShapefileConversionException while looking for a
     * geometry type.
     */
    private void validateGeometries(List<InferenceResult> results) {
        Set<String> geometryTypes = results.stream()
            .filter(r -> r.getGeometry() != null)
            .map(r -> r.getGeometry().getGeometryType())
            .collect(Collectors.toSet());

        if (geometryTypes.size() > 1) {
            throw new MixedGeometryException(
                "Shapefile requires homogeneous geometry type. Found: " + geometryTypes
            );
        }

        if (geometryTypes.isEmpty()) {
            log.warn("No valid geometries found in results");
        }
    }
}
