/*
 * Holds one recorded step execution as a mutable bean: the ids that tie it to its Spring Batch job
 * and step executions, the step's name and kind, its timing, its outcome strings and its item
 * counters. Every field is a boxed type or a String with no default, so anything left unset stays
 * null rather than zero. The setters store values as given, with no checks.
 */
package com.lanvalin.makesample.batch.model;

import java.time.LocalDateTime;

/** One row of batch_execution_history: a step execution with its status, counts and times. */
public class BatchExecutionHistory {

	private Long id;
	/**
	 * Rows are grouped by this key through findByJobExecutionId, and the job test compares it with
	 * JobExecution.getId().
	 */
	private Long jobExecutionId;
	private Long stepExecutionId;
	/**
	 * Partition workers carry their partition in the name, such as mapIdWorkerStep:partition-m1 in
	 * the job test.
	 */
	private String stepName;
	/**
	 * Stored as free text; the job test expects TASKLET, CHUNK, or UNKNOWN for partition workers.
	 */
	private String stepType;
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	/**
	 * Set on its own: nothing here derives it from startTime and endTime, so the three can
	 * disagree.
	 */
	private Long durationMs;
	private String status;
	private String exitCode;
	private String exitMessage;
	private String errorMessage;
	/**
	 * Null means the count was never set, which differs from a recorded zero.
	 */
	private Long readCount;
	private Long writeCount;
	private Long commitCount;
	private Long rollbackCount;
	private Long skipCount;
	private String batchIds;
	private String inferenceId;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJobExecutionId() {
		return jobExecutionId;
	}

	public void setJobExecutionId(Long jobExecutionId) {
		this.jobExecutionId = jobExecutionId;
	}

	public Long getStepExecutionId() {
		return stepExecutionId;
	}

	public void setStepExecutionId(Long stepExecutionId) {
		this.stepExecutionId = stepExecutionId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getStepType() {
		return stepType;
	}

	public void setStepType(String stepType) {
		this.stepType = stepType;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}

	public void setDurationMs(Long durationMs) {
		this.durationMs = durationMs;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setExitCode(String exitCode) {
		this.exitCode = exitCode;
	}

	public void setExitMessage(String exitMessage) {
		this.exitMessage = exitMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getReadCount() {
		return readCount;
	}

	public void setReadCount(Long readCount) {
		this.readCount = readCount;
	}

	public Long getWriteCount() {
		return writeCount;
	}

	public void setWriteCount(Long writeCount) {
		this.writeCount = writeCount;
	}

	public void setCommitCount(Long commitCount) {
		this.commitCount = commitCount;
	}

	public void setRollbackCount(Long rollbackCount) {
		this.rollbackCount = rollbackCount;
	}

	public void setSkipCount(Long skipCount) {
		this.skipCount = skipCount;
	}

	public String getBatchIds() {
		return batchIds;
	}

	public void setBatchIds(String batchIds) {
		this.batchIds = batchIds;
	}

	public String getInferenceId() {
		return inferenceId;
	}

	public void setInferenceId(String inferenceId) {
		this.inferenceId = inferenceId;
	}
}
