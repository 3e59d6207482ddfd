/*
 * Checks that the rows of the requested batches have a geometry type a shapefile can hold, and
 * records the type to use. It parses the comma-separated batchIds job parameter and runs three
 * queries on inference_results_testing. Each query opens its own connection and binds the ids as a
 * PostgreSQL bigint array. The queries count non-null geometries, list distinct types among rows
 * passing a validity filter, and count those filtered rows; the difference is only logged. From
 * the distinct types it stores "geometryType" in the step execution context: ST_Polygon for a
 * Polygon/MultiPolygon mix or MultiPolygon alone, the single type otherwise, nothing when no rows
 * qualify, and it throws MixedGeometryException for any other combination.
 */
package com.lanvalin.makesample.batch.tasklet;

import com.lanvalin.makesample.exception.MixedGeometryException;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Step 1: Geometry 타입 검증 Shapefile은 동일한 geometry 타입을 가져야 하므로, Polygon + MultiPolygon 외의
 * 혼합 타입이 포함되면 예외 발생
 */
@Component
@StepScope
public class GeometryTypeValidationTasklet implements Tasklet {

    private static final Logger log = LoggerFactory.getLogger(GeometryTypeValidationTasklet.class);

    private final DataSource dataSource;

    /**
     * Expected as comma-separated numeric ids, for example "12, 15,20".
     */
    @Value("#{jobParameters['batchIds']}")
    private String batchIdsParam;

    public GeometryTypeValidationTasklet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
            throws Exception {
        log.info("========================================");
        log.info("Step 1: Geometry Type Validation");
        log.info("========================================");
        log.info("Validating geometry types for batch_ids: {}", batchIdsParam);

        // 배치 ID 파라미터 파싱
        Long[] batchIds = parseBatchIds(batchIdsParam);
        // The cast makes SLF4J log the array as one argument instead of spreading it over the
        // varargs placeholders.
        log.debug("Parsed batch IDs: {}", (Object) batchIds);

        // geometry null 제외한 전체 row 수 확인
        String countAllSql =
                """
                SELECT COUNT(*) as total_count
                FROM inference_results_testing
                WHERE batch_id = ANY(?)
                  AND geometry IS NOT NULL
                """;

        // This first count covers every non-null geometry, including rows the later filter
        // rejects, so it is the baseline for the excluded-row figure.
        long totalRows = 0;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(countAllSql)) {

            // Long[] matches the "bigint" element type, so the single array parameter serves the =
            // ANY(?) predicate.
            Array sqlArray = conn.createArrayOf("bigint", batchIds);
            ps.setArray(1, sqlArray);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    totalRows = rs.getLong("total_count");
                }
            }
        }

        log.info("Total rows with non-null geometry: {}", totalRows);

        // DISTINCT geometry 타입 조회 (유효한 geometry만 대상, EPSG:5186 좌표계)
        String sql =
                """
                SELECT DISTINCT ST_GeometryType(geometry) as geom_type
                FROM inference_results_testing
                WHERE batch_id = ANY(?)
                  AND geometry IS NOT NULL
                  AND ST_GeometryType(geometry) IN ('ST_Polygon', 'ST_MultiPolygon')
                  AND ST_SRID(geometry) = 5186
                  AND ST_IsValid(geometry) = true
                  AND ST_XMin(geometry) >= 125000 AND ST_XMax(geometry) <= 530000
                  AND ST_YMin(geometry) >= -600000 AND ST_YMax(geometry) <= 988000
                """;

        // The distinct query keeps only ST_Polygon and ST_MultiPolygon geometries with SRID 5186
        // that are valid and whose bounding box lies within X 125000..530000 and Y
        // -600000..988000, so this list can hold at most those two type names.
        List<String> geometryTypes = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            // PostgreSQL array parameter
            Array sqlArray = conn.createArrayOf("bigint", batchIds);
            ps.setArray(1, sqlArray);

            try (ResultSet rs = ps.executeQuery()) {
                // There is no ORDER BY, so list order is not fixed; the code reads by position
                // only when exactly one type was found.
                while (rs.next()) {
                    String geomType = rs.getString("geom_type");
                    geometryTypes.add(geomType);
                    log.debug("Found geometry type: {}", geomType);
                }
            }
        }

        log.info("Found {} distinct geometry type(s): {}", geometryTypes.size(), geometryTypes);

        // 유효한 geometry 개수 확인
        String countValidSql =
                """
                SELECT COUNT(*) as valid_count
                FROM inference_results_testing
                WHERE batch_id = ANY(?)
                  AND geometry IS NOT NULL
                  AND ST_GeometryType(geometry) IN ('ST_Polygon', 'ST_MultiPolygon')
                  AND ST_SRID(geometry) = 5186
                  AND ST_IsValid(geometry) = true
                  AND ST_XMin(geometry) >= 125000 AND ST_XMax(geometry) <= 530000
                  AND ST_YMin(geometry) >= -600000 AND ST_YMax(geometry) <= 988000
                """;

        // Uses the same WHERE clause as the distinct query, so validRows counts exactly the rows
        // the type decision is based on.
        long validRows = 0;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(countValidSql)) {

            Array sqlArray = conn.createArrayOf("bigint", batchIds);
            ps.setArray(1, sqlArray);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    validRows = rs.getLong("valid_count");
                }
            }
        }

        // For example, 100 non-null rows with 97 passing the filter give 3 excluded rows and a
        // warning; exclusions never fail the step.
        long excludedRows = totalRows - validRows;

        // 검증 결과 요약
        log.info("========================================");
        log.info("📊 Geometry Validation Summary:");
        log.info("   Total rows: {}", totalRows);
        log.info("   Valid rows: {} (EPSG:5186 compliant)", validRows);
        log.info("   Excluded rows: {} (invalid geometry or out of range)", excludedRows);
        if (excludedRows > 0) {
            log.warn(
                    "⚠️  {} rows excluded due to invalid geometry or coordinate out of EPSG:5186 range",
                    excludedRows);
        }
        log.info("========================================");

        // A. Shapefile 호환성 체크

        // 1. 2가지 이상 타입 체크 (Polygon + MultiPolygon 혼합만 허용)
        if (geometryTypes.size() > 1) {
            // Polygon + MultiPolygon 혼합은 허용
            boolean hasPolygon = geometryTypes.stream().anyMatch(t -> t.equals("ST_Polygon"));
            boolean hasMultiPolygon = geometryTypes.stream().anyMatch(t -> t.equals("ST_MultiPolygon"));

            // Exactly Polygon and MultiPolygon: ST_Polygon is stored and the method returns early,
            // skipping the common put below.
            if (hasPolygon && hasMultiPolygon && geometryTypes.size() == 2) {
                // Polygon + MultiPolygon 혼합 허용 - 자동 변환 예정
                log.info("========================================");
                log.info("ℹ️  Mixed geometry types detected:");
                log.info("   Types: {}", geometryTypes);
                log.info("");
                log.info("✅ Auto-conversion enabled:");
                log.info("   ST_MultiPolygon → ST_Polygon (first polygon only)");
                log.info("   This will unify all geometries to ST_Polygon type");
                log.info("========================================");

                // 사용할 타입을 Polygon으로 강제 설정
                chunkContext
                        .getStepContext()
                        .getStepExecution()
                        .getExecutionContext()
                        .putString("geometryType", "ST_Polygon");

                log.info("✅ Geometry type validation PASSED with auto-conversion");
                log.info("   Target Type: ST_Polygon");
                log.info("   MultiPolygon geometries will be converted during processing");
                log.info("========================================");

                return RepeatStatus.FINISHED;
            }

            // 다른 조합은 불허
            log.error("❌ Unexpected mixed geometry types detected: {}", geometryTypes);
            log.error("Shapefile requires homogeneous geometry type");
            log.error("Only Polygon + MultiPolygon mix is supported with auto-conversion");
            // Throwing here fails the step, so no later export runs on a mixed set.
            throw new MixedGeometryException(
                    "Shapefile requires homogeneous geometry type. "
                            + "Found: "
                            + geometryTypes
                            + ". Only Polygon + MultiPolygon mix is supported.");
        }

        // 2. 유효한 geometry가 없는 경우
        if (geometryTypes.isEmpty()) {
            // No qualifying rows is not treated as failure: the step completes and the
            // geometryType key is left absent from the context.
            log.warn("========================================");
            log.warn("WARNING: No valid geometries found in dataset");
            log.warn("This may indicate:");
            log.warn("  1. All geometries are NULL");
            log.warn("  2. No data exists for the given batch_ids");
            log.warn("  3. Database connection issues");
            log.warn("========================================");
            log.warn("Proceeding with empty dataset (no files will be generated)");

            // geometryType은 설정하지 않음
            return RepeatStatus.FINISHED;
        }

        // Exactly one type remains at this point, because larger and empty lists were handled
        // above.
        String geometryType = geometryTypes.get(0);

        // MultiPolygon만 있으면 Polygon으로 변환 (자동 변환 로직이 MultiPolygon → Polygon 처리)
        if (geometryType.equals("ST_MultiPolygon")) {
            // A MultiPolygon-only set is mapped to ST_Polygon, the same target as the mixed case.
            log.info("========================================");
            log.info("ℹ️  Geometry type: {}", geometryType);
            log.info("");
            log.info("✅ Auto-conversion will be applied:");
            log.info("   ST_MultiPolygon → ST_Polygon (first polygon only)");
            log.info("   All MultiPolygon geometries will be converted during processing");
            log.info("========================================");

            // 사용할 타입을 Polygon으로 강제 설정
            geometryType = "ST_Polygon";
        }

        // StepExecutionContext에 geometry 타입 저장
        chunkContext
                .getStepContext()
                .getStepExecution()
                .getExecutionContext()
                .putString("geometryType", geometryType);

        log.info("========================================");
        log.info("✅ Geometry type validation PASSED");
        log.info("   Geometry Type: {}", geometryType);
        log.info("   All geometries are homogeneous (or will be converted)");
        log.info("========================================");

        return RepeatStatus.FINISHED;
    }

    // param에 있는 batchids 를 변환
    private Long[] parseBatchIds(String batchIdsParam) {
        // Blank or missing input is rejected before any connection is opened.
        if (batchIdsParam == null || batchIdsParam.trim().isEmpty()) {
            throw new IllegalArgumentException("batchIds parameter is required");
        }

        // String.split drops trailing empty strings and each part is trimmed, so " 7 , 8," gives
        // [7, 8]. An empty middle part, as in "7,,8", reaches Long.parseLong and throws
        // NumberFormatException.
        String[] parts = batchIdsParam.split(",");
        Long[] batchIds = new Long[parts.length];

        for (int i = 0; i < parts.length; i++) {
            batchIds[i] = Long.parseLong(parts[i].trim());
        }

        return batchIds;
    }
}
