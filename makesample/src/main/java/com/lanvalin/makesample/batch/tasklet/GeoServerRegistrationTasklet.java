/*
 * Conditionally uploads the ZIP produced earlier in the job to GeoServer. When the
 * geoserver.enabled job parameter is absent or false, it finishes immediately. Otherwise it reads
 * "zipFilePath" from the job execution context and fails the step with IllegalStateException if
 * that key is missing. It then passes the path and layerName to
 * GeoServerRegistrationService.uploadShapefileZip, so it depends on CreateZipTasklet having run in
 * the same job execution.
 */
package com.lanvalin.makesample.batch.tasklet;

import com.lanvalin.makesample.service.GeoServerRegistrationService;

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
 * GeoServer 등록 (조건부 실행)
 *
 * <p>geoserver.enabled=true인 경우에만 실행됩니다.
 */
@Component
@StepScope
public class GeoServerRegistrationTasklet implements Tasklet {

    private static final Logger log = LoggerFactory.getLogger(GeoServerRegistrationTasklet.class);

    private final GeoServerRegistrationService geoServerService;

    /**
     * The Elvis operator turns a missing parameter into false; a present value such as "true" is
     * converted by Spring to the boolean field.
     */
    @Value("#{jobParameters['geoserver.enabled'] ?: false}")
    private boolean geoServerEnabled;

    @Value("#{jobParameters['layerName']}")
    private String layerName;

    public GeoServerRegistrationTasklet(GeoServerRegistrationService geoServerService) {
        this.geoServerService = geoServerService;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
            throws Exception {
        // The enabled check comes before the context lookup, so a disabled run completes even when
        // no ZIP path was stored.
        if (!geoServerEnabled) {
            log.info("GeoServer registration is disabled. Skipping.");
            return RepeatStatus.FINISHED;
        }

        log.info("Starting GeoServer registration for layer: {}", layerName);

        // CreateZipTasklet에서 저장한 ZIP 파일 경로 가져오기
        String zipPath =
                (String)
                        chunkContext
                                .getStepContext()
                                .getStepExecution()
                                .getJobExecution()
                                .getExecutionContext()
                                .get("zipFilePath");

        // A missing key means the ZIP step did not publish a path, and throwing here marks this
        // step as failed instead of uploading nothing.
        if (zipPath == null) {
            log.error("ZIP file path not found in JobExecutionContext");
            throw new IllegalStateException("ZIP file path not available for GeoServer registration");
        }

        // ZIP 파일을 GeoServer에 업로드
        geoServerService.uploadShapefileZip(zipPath, layerName);

        // Reached only if uploadShapefileZip returns normally; any exception it throws propagates
        // out of execute and fails the step.
        log.info("GeoServer registration completed successfully for layer: {}", layerName);
        return RepeatStatus.FINISHED;
    }
}
