/*
 * Runs mergedModeJob and its steps against the local database. One test goes through the
 * command-line runner and checks the merged and per-map-id outputs, the ZIP and the history rows.
 * Others launch single steps by name with hand-built parameters, and one drives the two streaming
 * writers by hand. Each test clears its own batch id before inserting, so reruns start from a
 * known table.
 */
package com.lanvalin.makesample.batch;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.InstanceOfAssertFactories.THROWABLE;

import com.jayway.jsonpath.JsonPath;
import com.lanvalin.makesample.DatabaseTestSupport;
import com.lanvalin.makesample.batch.model.BatchExecutionHistory;
import com.lanvalin.makesample.batch.repository.BatchExecutionHistoryRepository;
import com.lanvalin.makesample.batch.util.FeatureTypeFactory;
import com.lanvalin.makesample.batch.writer.StreamingGeoJsonWriter;
import com.lanvalin.makesample.batch.writer.StreamingShapefileWriter;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.test.JobLauncherTestUtils;
import org.springframework.batch.test.MetaDataInstanceFactory;
import org.springframework.batch.test.StepScopeTestUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** mergedModeJob as the runner launches it, and the steps it rests on, on the local database. */
class MergedModeJobTest extends DatabaseTestSupport {

    /**
     * Each test has its own batch id, which keeps its rows apart from the others' in the shared
     * table.
     */
    private static final long BATCH = 920_001L;
    private static final long POLYGONS = 920_002L;
    private static final long MULTIPOLYGONS = 920_003L;
    private static final long NO_VALID_GEOMETRY = 920_004L;
    /**
     * A line string is not a polygon, and the assertions expect rows holding it to be left out of
     * every output.
     */
    private static final String LINE = "LINESTRING(200000 500000,200100 500100)";

    @Autowired
    private JobExplorer jobExplorer;

    @Autowired
    private BatchExecutionHistoryRepository historyRepository;

    @Autowired
    private JobLauncher jobLauncher;

    @Autowired
    private JobRepository jobRepository;

    @Autowired
    private Job mergedModeJob;

    @Autowired
    private StreamingShapefileWriter shapefileWriter;

    @Autowired
    private StreamingGeoJsonWriter geoJsonWriter;

    @Autowired
    private FeatureTypeFactory featureTypeFactory;

    /**
     * JUnit gives each test a fresh, empty directory, and the writer test relies on that when it
     * asserts that nothing remains.
     */
    @TempDir
    File out;

    @Test
    void batchModeWritesMergedAndPerMapIdFilesAndRecordsEachStep() throws Exception {
        // Of the five rows, u4 holds a line and u5 has a null after_c. The assertions expect both
        // to be dropped, so u1 to u3 land in the merged output, u1 and u2 under m1, and only u3
        // under m2.
        clearBatch(BATCH);
        insertRow(BATCH, "u1", "m1", "road", SQUARE);
        insertRow(BATCH, "u2", "m1", "road", TWO_SQUARES);
        insertRow(BATCH, "u3", "m2", "road", SQUARE);
        insertRow(BATCH, "u4", "m2", "road", LINE);
        insertRow(BATCH, "u5", "m2", "road", null);
        // No map ids are configured, yet one output folder is still expected for each map_id found
        // in the rows.
        configure("JOB", out, List.of(BATCH), null, null);

        // --batch goes through handleBatchMode, so the job parameters are built exactly as the
        // runner builds them.
        runner.run("--batch");

        // run() returns nothing, so the execution is fetched afterwards as the explorer's latest
        // instance of mergedModeJob.
        JobExecution execution =
                jobExplorer.getLastJobExecution(jobExplorer.getLastJobInstance("mergedModeJob"));
        assertThat(execution.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        // Merged files sit under <outputDir>/<inferenceId>/merge and are named after the inference
        // id; column index 1 is expected to hold uid.
        assertThat(shapefileColumn(new File(out, "JOB/merge/JOB.shp"), 1))
                .containsExactlyInAnyOrder("u1", "u2", "u3");
        assertThat(JsonPath.<List<String>>read(new File(out, "JOB/merge/JOB.geojson"),
                "$.features[*].properties.uid")).containsExactlyInAnyOrder("u1", "u2", "u3");
        // The archive takes its base name from the inference id and must hold the four shapefile
        // parts plus the GeoJSON.
        try (ZipFile zip = new ZipFile(new File(out, "JOB/merge/JOB.zip"))) {
            assertThat(zip.stream().map(e -> e.getName()))
                    .contains("JOB.shp", "JOB.shx", "JOB.dbf", "JOB.prj", "JOB.geojson");
        }
        // Per-map-id files go under <inferenceId>/<mapId>/<mapId>.*; m1 keeps u2 although its
        // source geometry was a multipolygon.
        assertThat(shapefileColumn(new File(out, "JOB/m1/m1.shp"), 1)).containsExactlyInAnyOrder("u1", "u2");
        assertThat(new File(out, "JOB/m1/m1.prj")).exists();
        // An exact single-element match shows that m2's line and null-class rows were excluded.
        assertThat(JsonPath.<List<String>>read(new File(out, "JOB/m2/m2.geojson"),
                "$.features[*].properties.uid")).containsExactly("u3");

        // Seven rows are expected: five top-level steps plus one per partition worker, named after
        // its map id.
        List<BatchExecutionHistory> history = historyRepository.findByJobExecutionId(execution.getId());
        // registerToGeoServerStep still records COMPLETED, because without a geoserver.enabled
        // option the runner passes "false".
        assertThat(history).extracting(h -> h.getStepName() + " " + h.getStepType() + " " + h.getStatus())
                .containsExactlyInAnyOrder(
                        "validateGeometryTypeStep TASKLET COMPLETED",
                        "generateShapefileStep CHUNK COMPLETED",
                        "generateGeoJsonStep CHUNK COMPLETED",
                        "createZipStep TASKLET COMPLETED",
                        "registerToGeoServerStep TASKLET COMPLETED",
                        "mapIdWorkerStep:partition-m1 UNKNOWN COMPLETED",
                        "mapIdWorkerStep:partition-m2 UNKNOWN COMPLETED");
        // Read and write counts of 3 show that the line and null-class rows are never counted as
        // read.
        assertThat(history).filteredOn(h -> h.getStepName().equals("generateShapefileStep"))
                .singleElement()
                .satisfies(h -> {
                    assertThat(h.getReadCount()).isEqualTo(3L);
                    assertThat(h.getWriteCount()).isEqualTo(3L);
                    assertThat(h.getEndTime()).isAfterOrEqualTo(h.getStartTime());
                    assertThat(h.getInferenceId()).isEqualTo("JOB");
                });
        // Asking findRecent for exactly this run's row count returns only this run's rows, so they
        // must be the newest in the table.
        assertThat(historyRepository.findRecent(history.size()))
                .extracting(BatchExecutionHistory::getJobExecutionId)
                .containsOnly(execution.getId());
    }

    @Test
    void validationHandsTheGeometryTypeOnToTheLaterSteps() {
        // The validation step leaves the detected type in the job context under geometryType;
        // multipolygon batches are also expected to report ST_Polygon.
        clearBatch(POLYGONS);
        insertRow(POLYGONS, "p1", "m1", "road", SQUARE);
        clearBatch(MULTIPOLYGONS);
        insertRow(MULTIPOLYGONS, "p2", "m1", "road", TWO_SQUARES);
        clearBatch(NO_VALID_GEOMETRY);
        insertRow(NO_VALID_GEOMETRY, "p3", "m1", "road", LINE);
        insertRow(NO_VALID_GEOMETRY, "p4", "m1", "road", null);

        assertThat(validatedType(POLYGONS + "")).isEqualTo("ST_Polygon");
        assertThat(validatedType(MULTIPOLYGONS + "")).isEqualTo("ST_Polygon");
        // Two batch ids, one polygon and one multipolygon, still agree on a single type.
        assertThat(validatedType(POLYGONS + "," + MULTIPOLYGONS)).isEqualTo("ST_Polygon");
        // A batch with only a line and a null-class row leaves geometryType unset, so the lookup
        // returns null.
        assertThat(validatedType(NO_VALID_GEOMETRY + "")).isNull();
    }

    @Test
    void jobWithoutValidGeometryCompletesAndBadBatchIdsFail() throws Exception {
        clearBatch(NO_VALID_GEOMETRY);
        insertRow(NO_VALID_GEOMETRY, "p3", "m1", "road", LINE);
        // A batch whose only row is a line still lets the whole job complete rather than fail.
        configure("EMPTY", out, List.of(NO_VALID_GEOMETRY), null, null);
        runner.run("--batch");
        assertThat(jobExplorer.getLastJobExecution(jobExplorer.getLastJobInstance("mergedModeJob"))
                .getStatus()).isEqualTo(BatchStatus.COMPLETED);

        // "1,,2" has an empty element, and parsing it ends the step with a NumberFormatException
        // as its only failure.
        assertThat(launchStep("validateGeometryTypeStep", params("1,,2", false)).getAllFailureExceptions())
                .singleElement().isInstanceOf(NumberFormatException.class);
        // A blank value is rejected as a missing parameter.
        assertThat(launchStep("validateGeometryTypeStep", params(" ", false)).getAllFailureExceptions())
                .singleElement(THROWABLE).hasMessageContaining("batchIds parameter is required");

        // With batch ids null, joinBatchIds throws before any job is launched, and the exception
        // escapes run().
        configure("EMPTY", out, null, null, null);
        assertThatThrownBy(() -> runner.run("--batch")).hasMessageContaining("batch-ids must be specified");
    }

    @Test
    void registrationStepIsSkippedWhenDisabledAndFailsWithoutZip() {
        // With geoserver.enabled "false" the step completes without uploading anything.
        assertThat(launchStep("registerToGeoServerStep", params("1", false)).getStatus())
                .isEqualTo(BatchStatus.COMPLETED);
        // With "true", and no createZipStep in this single-step launch, there is no ZIP path, so
        // the step fails.
        assertThat(launchStep("registerToGeoServerStep", params("1", true)).getAllFailureExceptions())
                .singleElement(THROWABLE).hasMessageContaining("ZIP file path not available");
    }

    @Test
    void writersLeaveNoOutputWhenTheStepFailsAfterAChunk() throws Exception {
        // This step execution belongs to no real job and carries only the two output paths.
        StepExecution step = MetaDataInstanceFactory.createStepExecution(new JobParametersBuilder()
                .addString("outputPath", new File(out, "f.shp").getPath())
                .addString("geoJsonOutputPath", new File(out, "f.geojson").getPath())
                .toJobParameters());
        // Only the geometry is set, and the other attributes stay null.
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(
                featureTypeFactory.createFeatureType(CRS.decode("EPSG:5186"), Polygon.class));
        builder.set("the_geom", new WKTReader().read(SQUARE));
        Chunk<SimpleFeature> chunk = new Chunk<>(builder.buildFeature("f1"));

        // Step-scoped beans resolve against this step execution for the duration of the callback.
        StepScopeTestUtils.doInStepScope(step, () -> {
            // The calls follow a chunk step's order: before-step, open, then write one chunk.
            shapefileWriter.beforeStep(step);
            geoJsonWriter.beforeStep();
            shapefileWriter.open(step.getExecutionContext());
            geoJsonWriter.open(step.getExecutionContext());
            shapefileWriter.write(chunk);
            geoJsonWriter.write(chunk);
            // afterStep sees FAILED, and the assertion below expects both writers to have removed
            // everything they wrote.
            step.setStatus(BatchStatus.FAILED);
            shapefileWriter.afterStep(step);
            geoJsonWriter.afterStep(step);
            return null;
        });

        assertThat(out.list()).isEmpty();
    }

    /**
     * Launches the validation step alone and returns the geometryType it stored, or null when none
     * was stored.
     */
    private String validatedType(String batchIds) {
        JobExecution execution = launchStep("validateGeometryTypeStep", params(batchIds, false));
        assertThat(execution.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        return execution.getExecutionContext().getString("geometryType", null);
    }

    /**
     * A new helper is wired to the autowired launcher, repository and job on each call, so any
     * step of mergedModeJob can be launched by name.
     */
    private JobExecution launchStep(String stepName, JobParameters parameters) {
        JobLauncherTestUtils steps = new JobLauncherTestUtils();
        steps.setJobLauncher(jobLauncher);
        steps.setJobRepository(jobRepository);
        steps.setJob(mergedModeJob);
        return steps.launchStep(stepName, parameters);
    }

    /**
     * run takes System.nanoTime so each launch has new parameters and therefore a new job instance
     * instead of repeating a completed one.
     */
    private static JobParameters params(String batchIds, boolean geoServerEnabled) {
        return new JobParametersBuilder()
                .addString("batchIds", batchIds)
                .addString("geoserver.enabled", String.valueOf(geoServerEnabled))
                .addString("layerName", "inference_TEST")
                .addLong("run", System.nanoTime())
                .toJobParameters();
    }
}
