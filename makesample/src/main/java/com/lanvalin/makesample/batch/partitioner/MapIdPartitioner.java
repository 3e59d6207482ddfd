/*
 * Splits a run into one partition per map_id. It reads the configured batch IDs, inference ID and
 * output base directory, asks the repository for the map_ids in those batches, and gives each
 * map_id its own ExecutionContext. Each context carries the map_id under "mapId", which the map-ID
 * mode reader reads from the step execution context. It also carries a Shapefile path and a
 * GeoJSON path, both built under baseDir/inferenceId/mapId. The number of partitions follows the
 * number of map_ids returned rather than gridSize.
 */
package com.lanvalin.makesample.batch.partitioner;

import com.lanvalin.makesample.config.ConverterProperties;
import com.lanvalin.makesample.repository.InferenceResultRepository;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.partition.support.Partitioner;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.stereotype.Component;

/**
 * map_id 기반 파티셔너: map_id별로 병렬 처리
 */
@Component
public class MapIdPartitioner implements Partitioner {

    private static final Logger log = LoggerFactory.getLogger(MapIdPartitioner.class);

    private final InferenceResultRepository repository;
    private final ConverterProperties properties;

    public MapIdPartitioner(InferenceResultRepository repository, ConverterProperties properties) {
        this.repository = repository;
        this.properties = properties;
    }

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        List<Long> batchIds = properties.getBatchIds();
        String inferenceId = properties.getInferenceId();
        String outputBaseDir = properties.getOutputBaseDir();

        log.info("Creating partitions for batch_ids: {}, inference_id: {}", batchIds, inferenceId);

        // 1. batch_ids로 모든 map_id 조회
        List<String> mapIds = repository.findMapIdByBatchIds(batchIds);

        // With no map_ids an empty map is returned, so no partition contexts are created at all.
        if (mapIds.isEmpty()) {
            log.warn("No map_ids found for batch_ids: {}", batchIds);
            return new HashMap<>();
        }

        log.info("Found {} map_ids to partition: {}", mapIds.size(), mapIds);

        // 2. 각 map_id에 대한 파티션 생성
        Map<String, ExecutionContext> partitions = new HashMap<>();

        for (String mapId : mapIds) {
            ExecutionContext context = new ExecutionContext();
            context.putString("mapId", mapId);
            // For baseDir "/out", inferenceId "inf1" and mapId "35810" this yields
            // /out/inf1/35810/35810.shp, joined with the platform's separator; the GeoJSON path
            // differs only in its .geojson extension.
            context.putString("outputPath", buildShapefilePath(outputBaseDir, inferenceId, mapId));
            context.putString("geoJsonOutputPath",
                buildGeoJsonPath(outputBaseDir, inferenceId, mapId));

            // Keys are "partition-" plus the map_id, so a map_id returned twice maps to the same
            // key and its second, identical context replaces the first.
            partitions.put("partition-" + mapId, context);

            log.debug("Created partition for map_id: {}, shapefile: {}, geojson: {}",
                mapId, context.getString("outputPath"), context.getString("geoJsonOutputPath"));
        }

        log.info("Created {} partitions for parallel processing", partitions.size());
        return partitions;
    }

    /**
     * Shapefile 출력 경로 생성
     */
    private String buildShapefilePath(String baseDir, String inferenceId, String mapId) {
        // {baseDir}/{inferenceId}/{mapId}/{mapId}.shp
        return Paths.get(baseDir, inferenceId, mapId, mapId + ".shp").toString();
    }

    /**
     * GeoJSON 출력 경로 생성
     */
    private String buildGeoJsonPath(String baseDir, String inferenceId, String mapId) {
        // {baseDir}/{inferenceId}/{mapId}/{mapId}.geojson
        return Paths.get(baseDir, inferenceId, mapId, mapId + ".geojson").toString();
    }
}
