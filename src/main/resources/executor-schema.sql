-- Tables of the eventual consistency executor, for MariaDB/MySQL.
-- Default names; executor.datasource.tableName_prefix and executor.datasource.tableName change them.
CREATE TABLE IF NOT EXISTS t_executor_record (
    id                  BIGINT        NOT NULL AUTO_INCREMENT,
    executor_name       VARCHAR(255),
    executor_bean_name  VARCHAR(255),
    method_name         VARCHAR(255),
    param_types         VARCHAR(1024),
    request_clazz       VARCHAR(255),
    referene_no         VARCHAR(255),
    status              VARCHAR(32),
    message             TEXT,
    serializer_listener VARCHAR(255),
    active_profiles     VARCHAR(255),
    application_name    VARCHAR(255),
    last_throwable_msg  VARCHAR(1024),
    retry_times         INT           NOT NULL DEFAULT 0,
    max_retry_times     INT,
    next_execute_time   DATETIME,
    version             INT           NOT NULL DEFAULT 0,
    framework_version   INT           NOT NULL DEFAULT 1,
    modify_time         DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS business_context_record (
    id                 BIGINT        NOT NULL AUTO_INCREMENT,
    executor_record_id BIGINT,
    context_name       VARCHAR(255),
    context_json_str   TEXT,
    PRIMARY KEY (id)
);
