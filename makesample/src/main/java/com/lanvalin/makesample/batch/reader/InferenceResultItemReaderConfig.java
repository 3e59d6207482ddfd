/*
 * Defines three step-scoped JDBC cursor readers over inference_results_testing that feed
 * InferenceResult rows, mapped by GeometryConvertingRowMapper, into the conversion steps. All
 * three bind the comma-separated batchIds job parameter as a PostgreSQL bigint array and fetch the
 * geometry as WKT through ST_AsText. The Shapefile and GeoJSON readers share one query covering
 * every map_id, while the map-ID reader adds a map_id condition taken from the partition's step
 * execution context. Because of step scope, the parameters are resolved, and batchIds parsed, when
 * each step starts.
 */
package com.lanvalin.makesample.batch.reader;

import com.lanvalin.makesample.model.InferenceResult;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.batch.item.database.builder.JdbcCursorItemReaderBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Reader 설정
 * PostGIS의 geometry를 ST_AsText()로 WKT 문자열로 가져와서 서버에서 변환
 */
@Configuration
public class InferenceResultItemReaderConfig {

    /**
     * Only rows are returned that have after_c and after_p present and a valid Polygon or
     * MultiPolygon in SRID 5186 whose bounding box lies within X 125000..530000 and Y
     * -600000..988000. Ordering by map_id then uid keeps each map's rows together in a repeatable
     * sequence.
     */
    private static final String SQL_QUERY =
        "SELECT uid, map_id, probability, before_year, after_year,\n" +
        "       before_c, before_p, after_c, after_p,\n" +
        "       ST_AsText(geometry) as geometry_wkt\n" +
        "FROM inference_results_testing\n" +
        "WHERE batch_id = ANY(?)\n" +
        "  AND after_c IS NOT NULL\n" +
        "  AND after_p IS NOT NULL\n" +
        "  AND geometry IS NOT NULL\n" +
        "  AND ST_GeometryType(geometry) IN ('ST_Polygon', 'ST_MultiPolygon')\n" +
        "  AND ST_SRID(geometry) = 5186\n" +
        "  AND ST_IsValid(geometry) = true\n" +
        "  AND ST_XMin(geometry) >= 125000 AND ST_XMax(geometry) <= 530000\n" +
        "  AND ST_YMin(geometry) >= -600000 AND ST_YMax(geometry) <= 988000\n" +
        "ORDER BY map_id, uid\n";

    /**
     * Shapefile 생성용 Reader
     */
    @Bean
    @StepScope
    public JdbcCursorItemReader<InferenceResult> shapefileReader(
        DataSource dataSource,
        @Value("#{jobParameters['batchIds']}") String batchIdsParam,
        @Value("#{jobParameters['fetchSize'] ?: 1000}") int fetchSize,
        GeometryConvertingRowMapper rowMapper) {

        // Parsing happens when the bean is created, so a missing or malformed batchIds parameter
        // fails the step before any query runs.
        final Long[] batchIds = parseBatchIds(batchIdsParam);

        // Each reader needs its own name, because Spring Batch prefixes the reader's saved
        // ExecutionContext state with it.
        return new JdbcCursorItemReaderBuilder<InferenceResult>()
            .name("shapefileReader")
            .dataSource(dataSource)
            .sql(SQL_QUERY)
            .fetchSize(fetchSize)
            .rowMapper(rowMapper)
            .preparedStatementSetter(new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    Connection conn = ps.getConnection();
                    // The array is built from the statement's own connection because createArrayOf
                    // belongs to a connection. It fills the single ANY(?) placeholder, so one
                    // query covers every batch ID.
                    Array sqlArray = conn.createArrayOf("bigint", batchIds);
                    ps.setArray(1, sqlArray);
                }
            })
            .build();
    }

    /**
     * GeoJSON 생성용 Reader
     */
    @Bean
    @StepScope
    public JdbcCursorItemReader<InferenceResult> geoJsonReader(
        DataSource dataSource,
        @Value("#{jobParameters['batchIds']}") String batchIdsParam,
        @Value("#{jobParameters['fetchSize'] ?: 1000}") int fetchSize,
        GeometryConvertingRowMapper rowMapper) {

        final Long[] batchIds = parseBatchIds(batchIdsParam);

        return new JdbcCursorItemReaderBuilder<InferenceResult>()
            .name("geoJsonReader")
            .dataSource(dataSource)
            .sql(SQL_QUERY)
            .fetchSize(fetchSize)
            .rowMapper(rowMapper)
            .preparedStatementSetter(new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    Connection conn = ps.getConnection();
                    Array sqlArray = conn.createArrayOf("bigint", batchIds);
                    ps.setArray(1, sqlArray);
                }
            })
            .build();
    }

    /**
     * Map-ID 모드용 Reader (Partitioning)
     */
    @Bean
    @StepScope
    public JdbcCursorItemReader<InferenceResult> mapIdModeReader(
        DataSource dataSource,
        @Value("#{jobParameters['batchIds']}") String batchIdsParam,
        @Value("#{stepExecutionContext['mapId']}") String mapId,
        @Value("#{jobParameters['fetchSize'] ?: 1000}") int fetchSize,
        GeometryConvertingRowMapper rowMapper) {

        final Long[] batchIds = parseBatchIds(batchIdsParam);

        // This query repeats the shared filters with an extra map_id = ? condition and orders by
        // uid alone, since every row it returns has the same map_id.
        String sqlWithMapId =
            "SELECT uid, map_id, probability, before_year, after_year,\n" +
            "       before_c, before_p, after_c, after_p,\n" +
            "       ST_AsText(geometry) as geometry_wkt\n" +
            "FROM inference_results_testing\n" +
            "WHERE batch_id = ANY(?)\n" +
            "  AND map_id = ?\n" +
            "  AND after_c IS NOT NULL\n" +
            "  AND after_p IS NOT NULL\n" +
            "  AND geometry IS NOT NULL\n" +
            "  AND ST_GeometryType(geometry) IN ('ST_Polygon', 'ST_MultiPolygon')\n" +
            "  AND ST_SRID(geometry) = 5186\n" +
            "  AND ST_IsValid(geometry) = true\n" +
            "  AND ST_XMin(geometry) >= 125000 AND ST_XMax(geometry) <= 530000\n" +
            "  AND ST_YMin(geometry) >= -600000 AND ST_YMax(geometry) <= 988000\n" +
            "ORDER BY uid\n";

        return new JdbcCursorItemReaderBuilder<InferenceResult>()
            .name("mapIdModeReader")
            .dataSource(dataSource)
            .sql(sqlWithMapId)
            .fetchSize(fetchSize)
            .rowMapper(rowMapper)
            .preparedStatementSetter(new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    Connection conn = ps.getConnection();
                    Array sqlArray = conn.createArrayOf("bigint", batchIds);
                    ps.setArray(1, sqlArray);
                    // Parameters follow the placeholders in order: the batch array first, then the
                    // map_id from the partition context. A null mapId would bind NULL, and map_id
                    // = NULL matches no rows.
                    ps.setString(2, mapId);
                }
            })
            .build();
    }

    /**
     * Batch IDs 문자열을 Long 배열로 변환
     * 예: "252" -> [252L]
     */
    private Long[] parseBatchIds(String batchIdsParam) {
        // Null or blank input is rejected before any splitting.
        if (batchIdsParam == null || batchIdsParam.trim().isEmpty()) {
            throw new IllegalArgumentException("batchIds parameter is required");
        }

        // For example, "252, 253" splits into "252" and " 253", which are trimmed and parsed to
        // [252L, 253L]. A non-numeric or empty middle segment, as in "252,,253", throws
        // NumberFormatException.
        String[] parts = batchIdsParam.split(",");
        Long[] batchIds = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            batchIds[i] = Long.parseLong(parts[i].trim());
        }
        return batchIds;
    }
}
