/*
 * Wires a six-step Spring Batch job. It validates the geometry type, streams inference results
 * into one Shapefile and one GeoJSON, zips and registers the output, then spreads per-map-ID file
 * generation across a thread pool. Steps run in the order given to the builder, and each starts
 * only after the previous one completes. The validation step promotes geometryType into the job
 * context so later steps can read it. The same history listener is attached to every step except
 * the partition manager, and all chunk steps share one processor bean and one chunk-size property.
 */
package com.lanvalin.makesample.batch.config;

import com.lanvalin.makesample.batch.listener.BatchExecutionHistoryListener;
import com.lanvalin.makesample.batch.partitioner.MapIdPartitioner;
import com.lanvalin.makesample.batch.processor.FeatureConversionProcessor;
import com.lanvalin.makesample.batch.tasklet.CreateZipTasklet;
import com.lanvalin.makesample.batch.tasklet.GeoServerRegistrationTasklet;
import com.lanvalin.makesample.batch.tasklet.GeometryTypeValidationTasklet;
import com.lanvalin.makesample.batch.writer.MapIdGeoJsonWriter;
import com.lanvalin.makesample.batch.writer.MapIdShapefileWriter;
import com.lanvalin.makesample.batch.writer.StreamingGeoJsonWriter;
import com.lanvalin.makesample.batch.writer.StreamingShapefileWriter;
import com.lanvalin.makesample.model.InferenceResult;

import java.util.Arrays;

import org.geotools.api.feature.simple.SimpleFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.listener.ExecutionContextPromotionListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.batch.item.support.CompositeItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring Batch Job configuration for merged mode execution.
 *
 * <p>This job coordinates the conversion of inference results to Shapefile and GeoJSON formats.
 *
 * <p>Job Flow (Merged Mode):
 *
 * <ol>
 *   <li>Validate geometry type
 *   <li>Generate Shapefile (merged mode)
 *   <li>Generate GeoJSON (merged mode)
 *   <li>Create ZIP package
 *   <li>Register to GeoServer
 *   <li>Generate per-map-ID files (partitioned)
 * </ol>
 */
@Configuration
public class MergedModeJobConfig {

	private static final Logger log = LoggerFactory.getLogger(MergedModeJobConfig.class);

	/** Merged mode job. */
	@Bean
	public Job mergedModeJob(
			JobRepository jobRepository,
			Step validateGeometryTypeStep,
			Step generateShapefileStep,
			Step generateGeoJsonStep,
			Step createZipStep,
			Step registerToGeoServerStep,
			Step generateMapIdFilesStep) {
		// With plain next chaining, a step that ends FAILED ends the job, so nothing after a
		// failed validation runs.
		return new JobBuilder("mergedModeJob", jobRepository)
				.start(validateGeometryTypeStep)
				.next(generateShapefileStep)
				.next(generateGeoJsonStep)
				.next(createZipStep)
				.next(registerToGeoServerStep)
				.next(generateMapIdFilesStep)
				.build();
	}

	/** Step 1: Validate geometry type. */
	@Bean
	public Step validateGeometryTypeStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			GeometryTypeValidationTasklet validationTasklet,
			BatchExecutionHistoryListener historyListener) {
		// Hands the validated geometryType on from this step's context to the job's, where the
		// later steps and the partitions read it.
		ExecutionContextPromotionListener geometryTypePromotion = new ExecutionContextPromotionListener();
		// The listener copies only the listed keys, and by default only when this step exits
		// COMPLETED. A key missing from the step context is not copied, and no error is raised.
		geometryTypePromotion.setKeys(new String[] {"geometryType"});
		return new StepBuilder("validateGeometryTypeStep", jobRepository)
				.tasklet(validationTasklet, transactionManager)
				.listener(historyListener)
				.listener(geometryTypePromotion)
				.build();
	}

	/** Step 2: Generate Shapefile (merged mode). */
	@Bean
	public Step generateShapefileStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			JdbcCursorItemReader<InferenceResult> shapefileReader,
			FeatureConversionProcessor featureConversionProcessor,
			StreamingShapefileWriter shapefileWriter,
			@Value("${converter.batch.chunk-size:1000}") int chunkSize,
			BatchExecutionHistoryListener historyListener) {
		// Reads, converts and writes in transactions of chunkSize items (1000 unless
		// converter.batch.chunk-size is set). With 2,500 rows that makes three chunks of 1000,
		// 1000 and 500, each committed on its own.
		return new StepBuilder("generateShapefileStep", jobRepository)
				.<InferenceResult, SimpleFeature>chunk(chunkSize, transactionManager)
				.reader(shapefileReader)
				.processor(featureConversionProcessor)
				.writer(shapefileWriter)
				.listener(historyListener)
				.build();
	}

	/** Step 3: Generate GeoJSON (merged mode). */
	@Bean
	public Step generateGeoJsonStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			JdbcCursorItemReader<InferenceResult> geoJsonReader,
			FeatureConversionProcessor featureConversionProcessor,
			StreamingGeoJsonWriter geoJsonWriter,
			@Value("${converter.batch.chunk-size:1000}") int chunkSize,
			BatchExecutionHistoryListener historyListener) {
		// Same chunk shape as the Shapefile step, but with its own reader bean, so the rows are
		// queried from the database a second time rather than reused.
		return new StepBuilder("generateGeoJsonStep", jobRepository)
				.<InferenceResult, SimpleFeature>chunk(chunkSize, transactionManager)
				.reader(geoJsonReader)
				.processor(featureConversionProcessor)
				.writer(geoJsonWriter)
				.listener(historyListener)
				.build();
	}

	/** Step 4: Create ZIP package. */
	@Bean
	public Step createZipStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			CreateZipTasklet createZipTasklet,
			BatchExecutionHistoryListener historyListener) {
		return new StepBuilder("createZipStep", jobRepository)
				.tasklet(createZipTasklet, transactionManager)
				.listener(historyListener)
				.build();
	}

	/** Step 5: Register to GeoServer. */
	@Bean
	public Step registerToGeoServerStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			GeoServerRegistrationTasklet registrationTasklet,
			BatchExecutionHistoryListener historyListener) {
		return new StepBuilder("registerToGeoServerStep", jobRepository)
				.tasklet(registrationTasklet, transactionManager)
				.listener(historyListener)
				.build();
	}

	/** Step 6: Generate per-map-ID files, partitioned across the map ID task executor. */
	@Bean
	public Step generateMapIdFilesStep(
			JobRepository jobRepository,
			MapIdPartitioner partitioner,
			Step mapIdWorkerStep,
			TaskExecutor mapIdTaskExecutor) {
		// The number of contexts the partitioner returns sets how many worker executions exist.
		// Each one runs mapIdWorkerStep with its own context on a mapIdTaskExecutor thread, and
		// its execution name is prefixed with mapIdWorker. This step finishes only after all
		// workers are done, and it fails if any of them fails.
		return new StepBuilder("generateMapIdFilesStep", jobRepository)
				.partitioner("mapIdWorker", partitioner)
				.step(mapIdWorkerStep)
				.taskExecutor(mapIdTaskExecutor)
				.build();
	}

	/** Worker step for a single map ID partition; writes both Shapefile and GeoJSON. */
	@Bean
	public Step mapIdWorkerStep(
			JobRepository jobRepository,
			PlatformTransactionManager transactionManager,
			JdbcCursorItemReader<InferenceResult> mapIdModeReader,
			FeatureConversionProcessor featureConversionProcessor,
			MapIdShapefileWriter mapIdShapefileWriter,
			MapIdGeoJsonWriter mapIdGeoJsonWriter,
			@Value("${converter.batch.chunk-size:1000}") int chunkSize,
			BatchExecutionHistoryListener historyListener) {

		// Delegates write each chunk in list order, Shapefile first and then GeoJSON, inside the
		// same chunk transaction. If the Shapefile writer throws, the GeoJSON writer never sees
		// that chunk.
		CompositeItemWriter<SimpleFeature> compositeWriter = new CompositeItemWriter<>();
		compositeWriter.setDelegates(Arrays.asList(mapIdShapefileWriter, mapIdGeoJsonWriter));

		// The history listener records a row for each worker execution on the thread that runs it.
		// The two writers are passed as listeners too, so any listener callbacks they implement
		// fire for every worker execution.
		return new StepBuilder("mapIdWorkerStep", jobRepository)
				.<InferenceResult, SimpleFeature>chunk(chunkSize, transactionManager)
				.reader(mapIdModeReader)
				.processor(featureConversionProcessor)
				.writer(compositeWriter)
				.listener(historyListener)
				.listener(mapIdShapefileWriter)
				.listener(mapIdGeoJsonWriter)
				.build();
	}
}
