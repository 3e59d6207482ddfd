package com.lanvalin.makesample;

import com.lanvalin.makesample.cli.ConverterCommandLineRunner;
import com.lanvalin.makesample.config.ConverterProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's context on the local PostGIS database. It starts with a bare "--upload-shp", so
 * the runner only prints its usage at start; the tests call it, or the beans it uses, themselves.
 */
@SpringBootTest(args = "--upload-shp")
public abstract class DatabaseTestSupport {

    protected static final String SQUARE =
            "POLYGON((200000 500000,200100 500000,200100 500100,200000 500100,200000 500000))";
    protected static final String TWO_SQUARES = "MULTIPOLYGON(((210000 510000,210100 510000,"
            + "210100 510100,210000 510000)),((220000 520000,220100 520000,220100 520100,220000 520000)))";

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected ConverterProperties converterProperties;

    @Autowired
    protected ConverterCommandLineRunner runner;

    /** Replaces the rows of one batch id; after_c and after_p are set unless afterC is null. */
    protected void insertRow(long batchId, String uid, String mapId, String afterC, String wkt) {
        jdbcTemplate.update("""
                INSERT INTO inference_results_testing (uid, map_id, probability, before_year,
                  after_year, before_c, before_p, after_c, after_p, batch_id, geometry)
                VALUES (?, ?, 0.9, 2022, 2023, 'bld', 0.8, ?, 0.7, ?, ST_GeomFromText(?, 5186))
                """, uid, mapId, afterC, batchId, wkt);
    }

    protected void clearBatch(long batchId) {
        jdbcTemplate.update("DELETE FROM inference_results_testing WHERE batch_id = ?", batchId);
    }

    protected void configure(String inferenceId, File outputDir, List<Long> batchIds,
                             List<String> mapIds, String mode) {
        converterProperties.setInferenceId(inferenceId);
        converterProperties.setOutputBaseDir(outputDir.getPath());
        converterProperties.setBatchIds(batchIds);
        converterProperties.setMapIds(mapIds);
        converterProperties.setMode(mode);
        converterProperties.setCrs("EPSG:5186");
    }

    /** The values of one .dbf column, read back through h2gis' shapefile reader. */
    protected static List<String> shapefileColumn(File shp, int column) throws IOException {
        SHPDriver driver = new SHPDriver();
        driver.initDriverFromFile(shp);
        try {
            List<String> values = new ArrayList<>();
            for (long row = 0; row < driver.getRowCount(); row++) {
                values.add(driver.getField(row, column).getString());
            }
            return values;
        } finally {
            driver.close();
        }
    }
}
