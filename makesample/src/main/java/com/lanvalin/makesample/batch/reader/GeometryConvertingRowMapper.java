/*
 * Maps one row of the inference result queries into an InferenceResult. It copies the scalar
 * columns by name and parses the geometry_wkt text through GeometryConverter into a JTS geometry.
 * Numeric columns keep SQL NULL as Java null instead of zero.
 */
package com.lanvalin.makesample.batch.reader;

import com.lanvalin.makesample.model.InferenceResult;
import com.lanvalin.makesample.service.GeometryConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * JDBC ResultSet을 InferenceResult 객체로 매핑하는 RowMapper
 * WKT 문자열을 JTS Geometry 객체로 변환
 */
@Component
public class GeometryConvertingRowMapper implements RowMapper<InferenceResult> {

    private final GeometryConverter geometryConverter;

    public GeometryConvertingRowMapper(GeometryConverter geometryConverter) {
        this.geometryConverter = geometryConverter;
    }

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

        // WKT 문자열을 JTS Geometry로 변환
        String geometryWkt = rs.getString("geometry_wkt");
        // A NULL WKT leaves the geometry unset, and FeatureConversionProcessor then skips the item
        // as having a null geometry.
        if (geometryWkt != null) {
            result.setGeometry(geometryConverter.convertWKTToJTS(geometryWkt));
        }

        return result;
    }

    private Long getLongOrNull(ResultSet rs, String columnName) throws SQLException {
        long value = rs.getLong(columnName);
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
        // a stored 0 from a missing value; the processor later turns null years into 0L itself.
        return rs.wasNull() ? null : value;
    }

    private Double getDoubleOrNull(ResultSet rs, String columnName) throws SQLException {
        double value = rs.getDouble(columnName);
        return rs.wasNull() ? null : value;
    }
}
