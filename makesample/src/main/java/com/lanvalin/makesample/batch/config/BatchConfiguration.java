/*
 * Builds the thread pool that runs the partitioned map-ID work, sized from the configured
 * partition concurrency.
 */
package com.lanvalin.makesample.batch.config;

import com.lanvalin.makesample.config.ConverterProperties;

import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableBatchProcessing
public class BatchConfiguration {

	private final ConverterProperties properties;

	public BatchConfiguration(ConverterProperties properties) {
		this.properties = properties;
	}

	@Bean
	public TaskExecutor mapIdTaskExecutor() {
		int concurrency = properties.getBatch().getPartitionConcurrency();
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(concurrency);
		// With concurrency 4, four threads take tasks, up to 50 more wait in the queue, and only
		// when the queue is full does the pool grow toward 8 threads. Past that, submissions are
		// rejected. A concurrency of 0 gives a maximum of 0, which the pool refuses at initialize.
		executor.setMaxPoolSize(concurrency * 2);
		executor.setQueueCapacity(50);
		executor.setThreadNamePrefix("mapid-worker-");
		executor.setWaitForTasksToCompleteOnShutdown(true);
		executor.setAwaitTerminationSeconds(60);
		executor.initialize();
		return executor;
	}
}
