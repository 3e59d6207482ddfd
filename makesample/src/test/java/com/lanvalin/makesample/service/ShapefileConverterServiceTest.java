/*
 * Checks the conversion of inserted batch rows into shapefile, GeoJSON and ZIP output, started
 * through the runner or through convertAll. It reads the files back: shapefile columns by index,
 * GeoJSON through JsonPath, and ZIP entry names. Before each test both batches are filled again
 * after clearBatch, so every test starts from the same seven rows. configure sets the output name,
 * folder, batch IDs, map IDs and mode. With no mode, output goes to INF/merge, while the map-ID
 * modes write one folder per map ID under INF.
 */
package com.lanvalin.makesample.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jayway.jsonpath.JsonPath;
import com.lanvalin.makesample.DatabaseTestSupport;
import com.lanvalin.makesample.exception.MixedGeometryException;
import com.lanvalin.makesample.exception.ShapefileConversionException;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/** The legacy conversion as the runner starts it, on rows inserted into the local database. */
class ShapefileConverterServiceTest extends DatabaseTestSupport {

    private static final long BATCH = 910_001L;
    private static final long MIXED_BATCH = 910_002L;

    @Autowired
    private ShapefileConverterService converterService;

    @TempDir
    File out;

    @BeforeEach
    void insertRows() {
        clearBatch(BATCH);
        insertRow(BATCH, "u1", "m1", "road", SQUARE);
        insertRow(BATCH, "u2", "m1", "road", TWO_SQUARES);
        // u3 has no geometry and u4 lacks the road value, so the outputs below show which of these
        // rows each mode keeps.
        insertRow(BATCH, "u3", "m1", "road", null);
        insertRow(BATCH, "u4", "m2", null, SQUARE);
        insertRow(BATCH, "u5", "m2", "road", SQUARE);
        clearBatch(MIXED_BATCH);
        // One polygon and one line share map ID mixed, for the mixed-geometry failures.
        insertRow(MIXED_BATCH, "x1", "mixed", "road", SQUARE);
        insertRow(MIXED_BATCH, "x2", "mixed", "road", "LINESTRING(200000 500000,200100 500100)");
    }

    @Test
    void mergedModeWritesShapefileGeoJsonAndZip() throws Exception {
        configure("INF", out, List.of(BATCH), null, null);

        runner.run();

        File merge = new File(out, "INF/merge");
        // Column 1 holds the uid. u4 is left out for its missing road value, while u3 is kept
        // though it has no geometry.
        assertThat(shapefileColumn(new File(merge, "INF.shp"), 1))
                .containsExactlyInAnyOrder("u1", "u2", "u3", "u5");
        assertThat(shapefileColumn(new File(merge, "INF.shp"), 8)).containsOnly("road");
        assertThat(new File(merge, "INF.prj")).content().contains("5186");
        File geoJson = new File(merge, "INF.geojson");
        assertThat(JsonPath.<List<String>>read(geoJson, "$.features[*].properties.uid"))
                .containsExactlyInAnyOrder("u1", "u2", "u3", "u5");
        assertThat(JsonPath.<String>read(geoJson, "$.crs.properties.name")).isEqualTo("EPSG:5186");
        // u2's TWO_SQUARES is written as a single Polygon.
        assertThat(JsonPath.<List<String>>read(geoJson, "$.features[?(@.id == 'u2')].geometry.type"))
                .containsExactly("Polygon");
        try (ZipFile zip = new ZipFile(new File(merge, "INF.zip"))) {
            assertThat(zip.stream().map(e -> e.getName()))
                    .containsExactlyInAnyOrder("INF.shp", "INF.shx", "INF.dbf", "INF.prj", "INF.geojson");
        }
    }

    @Test
    void mapIdModeWritesOneFolderPerMapIdAndGoesOnAfterAFailure() throws Exception {
        // mixed fails first and none has no rows, yet m1 and m2 are still written, so one failing
        // map ID does not stop the loop.
        configure("INF", out, List.of(BATCH, MIXED_BATCH), List.of("mixed", "m1", "none", "m2"), null);

        runner.run();

        assertThat(shapefileColumn(new File(out, "INF/m1/m1.shp"), 1))
                .containsExactlyInAnyOrder("u1", "u2", "u3");
        // Only u5 remains here, because u4 is left out as in merged mode.
        assertThat(JsonPath.<Integer>read(new File(out, "INF/m2/m2.geojson"), "$.features.length()"))
                .isEqualTo(1);
        assertThat(new File(out, "INF/none").list()).isNullOrEmpty();
        assertThat(new File(out, "INF/mixed/mixed.shp")).doesNotExist();
    }

    @Test
    void resolveModeLooksUpTheMapIds() throws Exception {
        configure("INF", out, List.of(BATCH), null, "resolve");

        runner.run();

        // The map IDs are read from the batch's rows, so only m1 and m2 get folders.
        assertThat(new File(out, "INF").list()).containsExactlyInAnyOrder("m1", "m2");
        assertThat(new File(out, "INF/m2/m2.shp")).exists();
        assertThat(new File(out, "INF/m1/m1.geojson")).exists();
    }

    @Test
    void configurationAndDataErrorsStopTheConversion() {
        configure("INF", out, null, null, null);
        assertThatThrownBy(converterService::convertAll).hasMessageContaining("batch-ids must be specified");

        configure("INF", out, List.of(BATCH), null, "SPLIT");
        assertThatThrownBy(converterService::convertAll).hasMessageContaining("unsupported mode=SPLIT");

        // An empty map-ids list counts as missing.
        configure("INF", out, List.of(BATCH), List.of(), "MAP_IDS");
        assertThatThrownBy(converterService::convertAll).hasMessageContaining("map-ids must be specified");

        // In merged mode, mixed geometry stops the whole conversion, unlike the map-ID loop above.
        configure("INF", out, List.of(MIXED_BATCH), null, "MERGED");
        assertThatThrownBy(converterService::convertAll).isInstanceOf(MixedGeometryException.class);

        configure("INF", out, List.of(BATCH), null, null);
        // A CRS code that cannot be looked up fails with ShapefileConversionException.
        converterProperties.setCrs("EPSG:999999");
        assertThatThrownBy(converterService::convertAll)
                .isInstanceOf(ShapefileConversionException.class)
                .hasMessageContaining("Invalid CRS code");
    }
}
