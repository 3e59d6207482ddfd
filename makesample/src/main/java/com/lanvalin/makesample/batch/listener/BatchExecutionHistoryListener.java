/*
 * Records one database row per step execution. beforeStep inserts a STARTED row with the job
 * parameters and a guessed step type, and afterStep updates that row with the final status, exit
 * details, first failure and read/write/commit counts. The row id passes between the two callbacks
 * in a ThreadLocal, so both must run on the same thread. Exceptions while writing history are
 * logged and swallowed, and afterStep hands back the step's own exit status unchanged.
 */
package com.lanvalin.makesample.batch.listener;

import com.lanvalin.makesample.batch.model.BatchExecutionHistory;
import com.lanvalin.makesample.batch.repository.BatchExecutionHistoryRepository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.stereotype.Component;

/**
 * Step execution listener that records execution history to the database.
 *
 * <p>This listener runs before and after each step execution to capture performance metrics,
 * status, and errors.
 */
@Component
public class BatchExecutionHistoryListener implements StepExecutionListener {

	private static final Logger log = LoggerFactory.getLogger(BatchExecutionHistoryListener.class);
	private final BatchExecutionHistoryRepository historyRepository;
	/**
	 * One bean serves every step, including concurrent partition workers, so the id is kept per
	 * thread rather than in a plain field. Each worker thread sees only the id its own beforeStep
	 * stored.
	 */
	private final ThreadLocal<Long> historyIdHolder = new ThreadLocal<>();

	public BatchExecutionHistoryListener(BatchExecutionHistoryRepository historyRepository) {
		this.historyRepository = historyRepository;
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		try {
			BatchExecutionHistory history = new BatchExecutionHistory();
			history.setJobExecutionId(stepExecution.getJobExecutionId());
			history.setStepExecutionId(stepExecution.getId());
			history.setStepName(stepExecution.getStepName());
			history.setStartTime(LocalDateTime.now());
			history.setStatus("STARTED");

			// Extract job parameters to populate batch_ids and inference_id
			String batchIds = stepExecution.getJobParameters().getString("batchIds");
			// Either parameter may be absent, in which case null is stored in the row.
			String inferenceId = stepExecution.getJobParameters().getString("inferenceId");
			history.setBatchIds(batchIds);
			history.setInferenceId(inferenceId);

			// Determine step type based on step name
			String stepType = estimateStepType(stepExecution.getStepName());
			history.setStepType(stepType);

			Long historyId = historyRepository.insert(history);
			historyIdHolder.set(historyId);

			log.debug(
					"Step execution history created: id={}, step={}, jobExecutionId={}",
					historyId,
					stepExecution.getStepName(),
					stepExecution.getJobExecutionId());
		} catch (Exception e) {
			// When the insert or anything before it throws, the holder stays empty, and afterStep
			// later only logs a warning and leaves the row untouched.
			log.error("Failed to save step execution history on start: {}", e.getMessage(), e);
		}
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		try {
			Long historyId = historyIdHolder.get();
			if (historyId == null) {
				log.warn("No history ID found for step: {}", stepExecution.getStepName());
				return stepExecution.getExitStatus();
			}

			LocalDateTime endTime = LocalDateTime.now();
			// Falls back to now when the execution has no start time, so the logged duration comes
			// out near zero instead of failing on null.
			LocalDateTime startTime =
					stepExecution.getStartTime() != null ? stepExecution.getStartTime() : LocalDateTime.now();

			String status = stepExecution.getStatus().toString();
			String exitCode = stepExecution.getExitStatus().getExitCode();
			String exitMessage = stepExecution.getExitStatus().getExitDescription();

			// Extract error information if failed
			String errorMessage = null;
			String errorStackTrace = null;
			List<Throwable> failureExceptions = stepExecution.getFailureExceptions();
			// Only the first failure is stored, and any later exceptions in the list are dropped.
			if (!failureExceptions.isEmpty()) {
				Throwable firstException = failureExceptions.get(0);
				errorMessage = firstException.getMessage();
				errorStackTrace = getStackTrace(firstException);
			}

			// Extract metrics
			Long readCount = stepExecution.getReadCount();
			Long writeCount = stepExecution.getWriteCount();
			Long commitCount = stepExecution.getCommitCount();
			Long rollbackCount = stepExecution.getRollbackCount();
			Long skipCount = stepExecution.getSkipCount();

			// The execution's own start time is passed along with the end time, rather than the
			// moment beforeStep ran.
			historyRepository.updateOnCompletion(
					historyId,
					endTime,
					startTime,
					status,
					exitCode,
					exitMessage,
					errorMessage,
					errorStackTrace,
					readCount,
					writeCount,
					commitCount,
					rollbackCount,
					skipCount);

			log.debug(
					"Step execution history updated: id={}, step={}, status={}, duration={}ms",
					historyId,
					stepExecution.getStepName(),
					status,
					Duration.between(startTime, endTime).toMillis());

			// Cleared so that a pooled worker thread does not carry this id into the next step it
			// runs.
			historyIdHolder.remove();
		} catch (Exception e) {
			log.error("Failed to update step execution history on completion: {}", e.getMessage(), e);
		}

		return stepExecution.getExitStatus();
	}

	/**
	 * The checks are case-sensitive substring tests, and the TASKLET fragments are tested first,
	 * so a name holding both validate and generate counts as TASKLET. For example, createZipStep
	 * matches Zip and gives TASKLET, and generateShapefileStep matches generate and gives CHUNK.
	 */
	private String estimateStepType(String stepName) {
		if (stepName.contains("validate") || stepName.contains("Zip") || stepName.contains("GeoServer")) {
			return "TASKLET";
		} else if (stepName.contains("generate") || stepName.contains("Shapefile") || stepName.contains("GeoJson")) {
			return "CHUNK";
		}
		return "UNKNOWN";
	}

	/**
	 * Renders the whole trace, including any cause chain, as the text printStackTrace would print.
	 */
	private String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}
}
