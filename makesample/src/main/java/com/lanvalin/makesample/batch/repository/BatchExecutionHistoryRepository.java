/*
 * Records and reads per-step run history rows in the batch_execution_history table through a
 * shared JdbcTemplate. insert creates a row when a step starts and returns the database-generated
 * id. That id is what updateOnCompletion later needs to fill in end time, duration, outcome and
 * counters for the same row. findByJobExecutionId maps every mapped column for one job run in
 * start order. findRecent returns a newest-first slice with only a reduced set of fields
 * populated.
 */
package com.lanvalin.makesample.batch.repository;

import com.lanvalin.makesample.batch.model.BatchExecutionHistory;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 배치 실행 이력 Repository
 *
 * <p>Step 실행 시작/종료 시 이력을 기록합니다.
 */
@Repository
public class BatchExecutionHistoryRepository {

    /**
     * Injected through the constructor and used for every query and update in this repository.
     */
    private final JdbcTemplate jdbcTemplate;

    public BatchExecutionHistoryRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 배치 실행 이력 INSERT
     *
     * @param history 이력 데이터
     * @return 생성된 ID
     */
    public Long insert(BatchExecutionHistory history) {
        // RETURNING id makes the INSERT yield the generated key as a one-row result, so
        // queryForObject with Long.class reads it in the same round trip. Only start-side columns
        // are written here; end time, duration and counters stay empty until updateOnCompletion.
        // Start time must be set, because Timestamp.valueOf throws NullPointerException on null.
        String sql =
                """
                INSERT INTO batch_execution_history (
                  job_execution_id, step_execution_id, step_name, step_type,
                  start_time, status, batch_ids, inference_id
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                RETURNING id
                """;

        return jdbcTemplate.queryForObject(
                sql,
                Long.class,
                history.getJobExecutionId(),
                history.getStepExecutionId(),
                history.getStepName(),
                history.getStepType(),
                Timestamp.valueOf(history.getStartTime()),
                history.getStatus(),
                history.getBatchIds(),
                history.getInferenceId());
    }

    /**
     * 배치 실행 이력 UPDATE (Step 완료 시)
     *
     * @param id 이력 ID
     * @param endTime 종료 시간
     * @param startTime 시작 시간 (duration 계산용)
     * @param status 상태
     * @param exitCode 종료 코드
     * @param exitMessage 종료 메시지
     * @param errorMessage 에러 메시지
     * @param errorStackTrace 에러 스택트레이스
     * @param readCount 읽은 레코드 수
     * @param writeCount 쓴 레코드 수
     * @param commitCount 커밋 횟수
     * @param rollbackCount 롤백 횟수
     * @param skipCount 스킵된 레코드 수
     */
    public void updateOnCompletion(
            Long id,
            LocalDateTime endTime,
            LocalDateTime startTime,
            String status,
            String exitCode,
            String exitMessage,
            String errorMessage,
            String errorStackTrace,
            Long readCount,
            Long writeCount,
            Long commitCount,
            Long rollbackCount,
            Long skipCount) {

        // Duration is computed in Java from the two arguments, not from the stored start_time, so
        // both must be non-null. For example, a start of 10:00:00.000 and an end of 10:00:02.500
        // give 2500; an end before the start gives a negative value.
        long durationMs = Duration.between(startTime, endTime).toMillis();

        // updated_at takes the database clock, not endTime. An id that matches no row updates
        // nothing, and the affected-row count returned by update is not checked.
        String sql =
                """
                UPDATE batch_execution_history
                SET end_time = ?,
                    duration_ms = ?,
                    status = ?,
                    exit_code = ?,
                    exit_message = ?,
                    error_message = ?,
                    error_stack_trace = ?,
                    read_count = ?,
                    write_count = ?,
                    commit_count = ?,
                    rollback_count = ?,
                    skip_count = ?,
                    updated_at = CURRENT_TIMESTAMP
                WHERE id = ?
                """;

        // Arguments are positional and must follow the SET order exactly, with id last to bind the
        // WHERE clause.
        jdbcTemplate.update(
                sql,
                Timestamp.valueOf(endTime),
                durationMs,
                status,
                exitCode,
                exitMessage,
                errorMessage,
                errorStackTrace,
                readCount,
                writeCount,
                commitCount,
                rollbackCount,
                skipCount,
                id);
    }

    /**
     * Job 실행 ID별 실행 이력 조회
     *
     * @param jobExecutionId Job 실행 ID
     * @return 해당 Job 실행의 이력 목록
     */
    public List<BatchExecutionHistory> findByJobExecutionId(Long jobExecutionId) {
        // Ordering by start_time returns the steps of one job run in the order they began.
        String sql =
                """
                SELECT * FROM batch_execution_history
                WHERE job_execution_id = ?
                ORDER BY start_time
                """;

        return jdbcTemplate.query(
                sql,
                (rs, rowNum) -> {
                    BatchExecutionHistory history = new BatchExecutionHistory();
                    history.setId(rs.getLong("id"));
                    history.setJobExecutionId(rs.getLong("job_execution_id"));
                    history.setStepExecutionId(rs.getLong("step_execution_id"));
                    history.setStepName(rs.getString("step_name"));
                    history.setStepType(rs.getString("step_type"));
                    // start_time is treated as always present; a NULL here would fail on
                    // toLocalDateTime.
                    history.setStartTime(rs.getTimestamp("start_time").toLocalDateTime());

                    // end_time is NULL while a step has not completed, so it is only converted
                    // when present and otherwise left unset.
                    Timestamp endTimestamp = rs.getTimestamp("end_time");
                    if (endTimestamp != null) {
                        history.setEndTime(endTimestamp.toLocalDateTime());
                    }

                    // ResultSet.getLong returns 0 for SQL NULL, so rows of unfinished steps come
                    // back with duration and counters of 0 rather than null.
                    history.setDurationMs(rs.getLong("duration_ms"));
                    history.setStatus(rs.getString("status"));
                    history.setExitCode(rs.getString("exit_code"));
                    history.setExitMessage(rs.getString("exit_message"));
                    history.setErrorMessage(rs.getString("error_message"));
                    history.setReadCount(rs.getLong("read_count"));
                    history.setWriteCount(rs.getLong("write_count"));
                    history.setCommitCount(rs.getLong("commit_count"));
                    history.setRollbackCount(rs.getLong("rollback_count"));
                    history.setSkipCount(rs.getLong("skip_count"));
                    history.setBatchIds(rs.getString("batch_ids"));
                    history.setInferenceId(rs.getString("inference_id"));

                    return history;
                },
                jobExecutionId);
    }

    /**
     * 최근 실행 이력 조회
     *
     * @param limit 조회 개수
     * @return 최근 실행 이력 목록
     */
    public List<BatchExecutionHistory> findRecent(int limit) {
        // The limit is bound as a parameter; newest rows come first by start time.
        String sql =
                """
                SELECT * FROM batch_execution_history
                ORDER BY start_time DESC
                LIMIT ?
                """;

        return jdbcTemplate.query(
                sql,
                (rs, rowNum) -> {
                    BatchExecutionHistory history = new BatchExecutionHistory();
                    history.setId(rs.getLong("id"));
                    history.setJobExecutionId(rs.getLong("job_execution_id"));
                    history.setStepExecutionId(rs.getLong("step_execution_id"));
                    history.setStepName(rs.getString("step_name"));
                    history.setStartTime(rs.getTimestamp("start_time").toLocalDateTime());

                    Timestamp endTimestamp = rs.getTimestamp("end_time");
                    if (endTimestamp != null) {
                        history.setEndTime(endTimestamp.toLocalDateTime());
                    }

                    history.setDurationMs(rs.getLong("duration_ms"));
                    history.setStatus(rs.getString("status"));
                    history.setExitCode(rs.getString("exit_code"));

                    return history;
                },
                limit);
    }
}
