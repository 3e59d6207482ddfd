/*
 * Step-scoped tasklet that zips the directory holding the generated shapefile and publishes the
 * ZIP path for later steps. outputPath and zipBaseName come from job parameters. The directory and
 * base name go to ResultZipWriter.createZip. The resulting path is then stored in the job-level
 * execution context under "zipFilePath", which GeoServerRegistrationTasklet reads, so this step
 * has to run first.
 */
package com.lanvalin.makesample.batch.tasklet;

import com.lanvalin.makesample.writer.ResultZipWriter;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** ZIP 파일 생성 */
@Component
@StepScope
public class CreateZipTasklet implements Tasklet {

    private static final Logger log = LoggerFactory.getLogger(CreateZipTasklet.class);

    /**
     * These jobParameters expressions resolve only because the bean is step-scoped and created per
     * step execution.
     */
    @Value("#{jobParameters['outputPath']}")
    private String outputPath;

    @Value("#{jobParameters['zipBaseName']}")
    private String zipBaseName;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
            throws Exception {
        log.info("Creating ZIP file for shapefile: {}", outputPath);

        // outputPath는 shp 파일의 전체 경로 (예: D:\shp\1021_train.shp)
        // Paths.get(outputPath).getParent()를 사용하여 디렉토리 경로 추출
        Path shapefilePath = Paths.get(outputPath);
        // outputPath must include a directory; for a bare file name getParent returns null.
        Path dirPath = shapefilePath.getParent();

        ResultZipWriter.createZip(dirPath, zipBaseName);

        log.info("ZIP file created successfully: {}.zip", zipBaseName);

        // ZIP 파일 경로를 JobExecutionContext에 저장 (GeoServer 업로드용)
        String zipPath = dirPath.resolve(zipBaseName + ".zip").toString();
        // The path is rebuilt as directory plus zipBaseName plus ".zip"; for example, D:\shp with
        // 1021_train gives D:\shp\1021_train.zip. It goes into the job context rather than the
        // step context so that a later step in the same job execution can read it.
        chunkContext
                .getStepContext()
                .getStepExecution()
                .getJobExecution()
                .getExecutionContext()
                .putString("zipFilePath", zipPath);

        // FINISHED makes the tasklet run exactly once per step execution.
        return RepeatStatus.FINISHED;
    }
}
