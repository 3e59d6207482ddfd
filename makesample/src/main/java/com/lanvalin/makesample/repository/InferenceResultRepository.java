package com.lanvalin.makesample.repository;

import com.lanvalin.makesample.model.InferenceResult;
import com.lanvalin.makesample.service.GeometryConverter;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Repository for querying inference results from PostgreSQL database.
 * Handles SQL execution, ResultSet mapping, and geometry extraction.
 */
@Repository
public class InferenceResultRepository {

    private static final Logger log = LoggerFactory.getLogger(InferenceResultRepository.class);

    private final JdbcTemplate jdbcTemplate;
    private final GeometryConverter geometryConverter;

    /**
     * Create a new InferenceResultRepository.
     *
     * @param jdbcTemplate Spring JDBC template for database operations
     * @param geometryConverter converter for WKT to JTS geometry
     */
    public InferenceResultRepository(JdbcTemplate jdbcTemplate,
                                      GeometryConverter geometryConverter) {
        this.jdbcTemplate = jdbcTemplate;
        this.geometryConverter = geometryConverter;
    }

    /**
     * Query inference results for a specific map_id.
     *
     * <p>Executes SQL query filtered by batch IDs and map ID,
     * extracts geometry as WKT, converts to JTS geometry objects,
     * and constructs InferenceResult entities.
     *
     * @param batchIds list of batch IDs to filter
     * @param mapId map ID to filter
     * @return list of inference results
     */
    public List<InferenceResult> findByMapId(List<Long> batchIds, String mapId) {
        // Rows with a null after_c or after_p are excluded, so every result has both set. The
        // geometry comes back as WKT text and is parsed in the row mapper.
        String sql = """
                SELECT uid, map_id, probability, before_year, after_year,
                       before_c, before_p, after_c, after_p, ST_AsText(geometry) as geometry_wkt
                FROM inference_results_testing
                WHERE batch_id = ANY(?) AND map_id = ?
                AND after_c IS NOT NULL
                AND after_p IS NOT NULL
                """;

        log.info("Querying database for map_id: {}, batch_ids: {}", mapId, batchIds);

        // The id list is bound as one PostgreSQL bigint array, so ANY(?) takes any number of ids
        // through a single placeholder. An empty list matches no rows, and a null list fails here
        // with NullPointerException.
        PreparedStatementCreator psc = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);

                // Set batch_ids array parameter
                Array batchIdsArray = con.createArrayOf("bigint", batchIds.toArray());
                ps.setArray(1, batchIdsArray);

                // Set map_id parameter
                ps.setString(2, mapId);

                return ps;
            }
        };

        // JdbcTemplate returns an empty list, not null, when nothing matches.
        List<InferenceResult> results = jdbcTemplate.query(psc, new InferenceResultRowMapper());

        log.info("Found {} results for map_id: {}", results.size(), mapId);
        return results;
    }

    /**
     * Query distinct map_ids for the given batch IDs.
     *
     * <p>Returns unique map_ids found in the database that have valid data
     * (after_c and after_p not null).
     *
     * @param batchIds list of batch IDs to filter
     * @return list of distinct map_ids
     */
    public List<String> findMapIdByBatchIds(List<Long> batchIds) {
        // DISTINCT lists each map_id once even when it spans many rows or batches. Without ORDER
        // BY, the order is not fixed.
        String sql = """
                SELECT DISTINCT map_id
                FROM inference_results_testing
                WHERE batch_id = ANY(?)
                  AND after_c IS NOT NULL
                  AND after_p IS NOT NULL
                """;

        log.info("Querying database for all map_ids, batch_ids: {}", batchIds);

        PreparedStatementCreator psc = con -> {
            PreparedStatement ps = con.prepareStatement(sql);
            Array batchIdsArray = con.createArrayOf("bigint", batchIds.toArray());
            ps.setArray(1, batchIdsArray);
            return ps;
        };

        List<String> mapIds = jdbcTemplate.query(psc,
                (rs, rowNum) -> rs.getString("map_id"));

        log.info("Found {} map_ids", mapIds.size());
        return mapIds;
    }


    /**
     * Query inference results for all map_ids with given batch IDs.
     *
     * <p>Executes SQL query filtered by batch IDs only (returns all map_ids),
     * extracts geometry as WKT, converts to JTS geometry objects.
     *
     * @param batchIds list of batch IDs to filter
     * @return list of inference results for all map_ids
     */
    public List<InferenceResult> findByBatchIds(List<Long> batchIds) {
        // Same filter as findByMapId without the map_id condition, so all matching rows for every
        // map are loaded into one list.
        String sql = """
                SELECT uid, map_id, probability, before_year, after_year,
                       before_c, before_p, after_c, after_p, ST_AsText(geometry) as geometry_wkt
                FROM inference_results_testing
                WHERE batch_id = ANY(?)
                AND after_c IS NOT NULL
                AND after_p IS NOT NULL
                """;

        log.info("Querying database for all map_ids, batch_ids: {}", batchIds);

        PreparedStatementCreator psc = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);
                Array batchIdsArray = con.createArrayOf("bigint", batchIds.toArray());
                ps.setArray(1, batchIdsArray);
                return ps;
            }
        };

        List<InferenceResult> results = jdbcTemplate.query(psc, new InferenceResultRowMapper());

        log.info("Found {} results across all map_ids", results.size());
        return results;
    }

    /**
     * Custom RowMapper for InferenceResult entity with helper methods
     * for handling nullable numeric fields.
     */
    private class InferenceResultRowMapper implements RowMapper<InferenceResult> {

        /**
         * String columns already come back as null for SQL NULL. Numeric columns go through the
         * helpers so NULL stays null instead of becoming 0.
         */
        @Override
        public InferenceResult mapRow(ResultSet rs, int rowNum) throws SQLException {
            InferenceResult result = new InferenceResult();

            result.setUid(rs.getString("uid"));
            result.setMapId(rs.getString("map_id"));
            result.setProbability(getDoubleOrNull(rs, "probability"));
            result.setBeforeYear(getLongOrNull(rs, "before_year"));
            result.setAfterYear(getLongOrNull(rs, "after_year"));
            result.setBeforeC(rs.getString("before_c"));
            result.setBeforeP(getDoubleOrNull(rs, "before_p"));
            result.setAfterC(rs.getString("after_c"));
            result.setAfterP(getDoubleOrNull(rs, "after_p"));

            // Convert geometry WKT to JTS
            String geometryWkt = rs.getString("geometry_wkt");
            // A null geometry column leaves the geometry unset. A MultiPolygon is reduced to its
            // first polygon. Unparsable WKT throws GeometryConversionException, which ends the
            // whole query.
            if (geometryWkt != null) {
                result.setGeometry(geometryConverter.convertWKTToJTS(geometryWkt));
            }

            return result;
        }

        /**
         * Get long value or null if the column value is null.
         */
        private Long getLongOrNull(ResultSet rs, String columnName) throws SQLException {
            // getLong returns 0 for SQL NULL. wasNull must be checked right after this read,
            // before any other column is read, to tell NULL from a real 0.
            long value = rs.getLong(columnName);
            return rs.wasNull() ? null : value;
        }

        /**
         * Get double value or null if the column value is null.
         */
        private Double getDoubleOrNull(ResultSet rs, String columnName) throws SQLException {
            // getDouble returns 0.0 for SQL NULL, so wasNull must directly follow this read.
            double value = rs.getDouble(columnName);
            return rs.wasNull() ? null : value;
        }
    }
}
