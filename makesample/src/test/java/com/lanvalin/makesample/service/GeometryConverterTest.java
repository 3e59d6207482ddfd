/*
 * Checks that GeometryConverter.convertWKTToJTS keeps only the first polygon of a MULTIPOLYGON,
 * returns null for empty or blank WKT, and throws GeometryConversionException on truncated WKT.
 */
package com.lanvalin.makesample.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanvalin.makesample.exception.GeometryConversionException;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

class GeometryConverterTest {

    private final GeometryConverter converter = new GeometryConverter();

    @Test
    void multiPolygonBecomesItsFirstPolygon() {
        Geometry geometry = converter.convertWKTToJTS(
                "MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5)))");

        assertThat(geometry).isInstanceOf(Polygon.class);
        // A maximum X of 1.0 shows that the first polygon (0 to 1) was kept, not the second (5 to
        // 6).
        assertThat(geometry.getEnvelopeInternal().getMaxX()).isEqualTo(1.0);
        assertThat(converter.convertWKTToJTS("MULTIPOLYGON EMPTY")).isNull();
        assertThat(converter.convertWKTToJTS("  ")).isNull();
        assertThatThrownBy(() -> converter.convertWKTToJTS("POLYGON((0 0,"))
                .isInstanceOf(GeometryConversionException.class);
    }
}
