CREATE TABLE IF NOT EXISTS inference_results_testing (
    uid          VARCHAR(100),
    map_id       VARCHAR(100),
    probability  DOUBLE PRECISION,
    before_year  BIGINT,
    after_year   BIGINT,
    before_c     VARCHAR(100),
    before_p     DOUBLE PRECISION,
    after_c      VARCHAR(100),
    after_p      DOUBLE PRECISION,
    batch_id     BIGINT,
    geometry     geometry
);

CREATE TABLE IF NOT EXISTS batch_execution_history (
    id                 BIGSERIAL PRIMARY KEY,
    job_execution_id   BIGINT,
    step_execution_id  BIGINT,
    step_name          VARCHAR(200),
    step_type          VARCHAR(20),
    start_time         TIMESTAMP NOT NULL,
    end_time           TIMESTAMP,
    duration_ms        BIGINT,
    status             VARCHAR(20),
    exit_code          VARCHAR(100),
    exit_message       TEXT,
    error_message      TEXT,
    error_stack_trace  TEXT,
    read_count         BIGINT,
    write_count        BIGINT,
    commit_count       BIGINT,
    rollback_count     BIGINT,
    skip_count         BIGINT,
    batch_ids          TEXT,
    inference_id       VARCHAR(100),
    created_at         TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at         TIMESTAMP
);
