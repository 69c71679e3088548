/*
 * Integration tests of the clear job and the legacy retry job, whose properties make them start
 * after 1 and repeat every 1. Rows are built with ExecuteRecordMapper and JdbcTemplate, then each
 * test polls until the running job has acted, since the jobs run on their own schedule and not on
 * a call. The clear test expects just the old DONE record of this application to go, together with
 * its Mongo message and business context rows. The legacy test expects a due INIT record to reach
 * the Executor bean named in the record, with the message read from Mongo.
 */
package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.dal.entity.ExecutorRecordMongo;
import com.melnetec.executor.example.ExampleApplication;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 12 (clear job) and job 13 (legacy retry job), both set to run every second.
 */
@SpringBootTest(classes = {ExampleApplication.class, BackgroundJobsTest.LegacyExecutor.class}, properties = {
        "executor.job.clear.initial.delay=1", "executor.job.clear.delay=1",
        "executor.job.retry.initial.delay=1", "executor.job.retry.delay=1"})
class BackgroundJobsTest {

    /** An application's legacy executor: it records the retried records and marks them done. */
    @TestConfiguration
    static class LegacyExecutor {
        /**
         * Static and copy-on-write because the job thread adds while the test thread reads.
         */
        static final List<ExecutorRecord> retried = new CopyOnWriteArrayList<>();

        @Bean
        Executor legacyExecutor(ExecuteRecordMapper mapper) {
            // Marking the record DONE takes it out of INIT after the first hand-over, which is
            // what lets the test expect a single element.
            return record -> {
                retried.add(record);
                mapper.setStatusDone(record.getId());
            };
        }
    }

    @Autowired
    private ExecuteRecordMapper mapper;
    @Autowired
    private ExecuteRecordMongoRepo mongoRepo;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clean() {
        // Each test starts with an empty record table; context rows and Mongo documents are not
        // cleared here.
        jdbcTemplate.update("delete from t_executor_record");
    }

    // Inserts a version-2 record that is not due for an hour, adds one business context row, and
    // only then backdates modify_time by daysOld days.
    private ExecutorRecord insertV2(String name, String status, String application, String message, int daysOld) {
        ExecutorRecord record = new ExecutorRecord();
        record.setExecutorName(name);
        record.setStatus(status);
        record.setNextExecuteTime(DateUtils.addHours(new Date(), 1));
        record.setMaxRetryTimes(3);
        record.setRetryTimes(0);
        record.setFrameworkVersion(2);
        record.setApplicationName(application);
        record.setMessage(message);
        mapper.insertV2(record);
        // The context row uses the generated id that insertV2 has filled into the record.
        jdbcTemplate.update("insert into business_context_record (executor_record_id, context_name) values (?, 'c')", record.getId());
        age(record, daysOld);
        return record;
    }

    /** Last, so that the clear job, running every second, finds the record only when it is whole. */
    private void age(ExecutorRecord record, int daysOld) {
        // With daysOld 11 the record is expected to be old enough for clearing; with 1 it is
        // expected to stay.
        jdbcTemplate.update("update t_executor_record set modify_time = now() - interval ? day where id = ?", daysOld, record.getId());
    }

    private void saveMongoMessage(ExecutorRecord record, String message) {
        ExecutorRecordMongo mongo = new ExecutorRecordMongo();
        // Key format executorName_id, e.g. "old_42", is the key both tests expect the jobs to look
        // up.
        mongo.setKey(record.getExecutorName() + "_" + record.getId());
        mongo.setMessage(message);
        mongoRepo.insert(mongo);
    }

    private boolean exists(ExecutorRecord record) {
        return jdbcTemplate.queryForObject("select count(*) from t_executor_record where id = ?", Long.class, record.getId()) > 0;
    }

    private long contextRows(ExecutorRecord record) {
        return jdbcTemplate.queryForObject("select count(*) from business_context_record where executor_record_id = ?", Long.class, record.getId());
    }

    @Test
    void clearJobDeletesOldDoneRecordsOfThisApplicationWithTheirMessageAndContext() throws InterruptedException {
        // Inserted with daysOld 0 and an empty message, given its Mongo message, and aged to 11
        // days last, so the job cannot delete it before the Mongo document exists.
        ExecutorRecord old = insertV2("old", "DONE", "consistency-example", "", 0);
        saveMongoMessage(old, "big");
        age(old, 11);
        ExecutorRecord young = insertV2("young", "DONE", "consistency-example", "m", 1);
        // FAILED status and another application name keep these two old records, showing the job
        // filters on both.
        ExecutorRecord failed = insertV2("failed", "FAILED", "consistency-example", "m", 11);
        ExecutorRecord otherApp = insertV2("other", "DONE", "other", "m", 11);
        // The job deletes the context rows after the record: wait for both.
        for (int i = 0; i < 50 && (exists(old) || contextRows(old) > 0); i++) {
            Thread.sleep(100);
        }
        assertThat(exists(old)).isFalse();
        // The Mongo document is looked up by the same executorName_id key.
        assertThat(mongoRepo.selectOne("old_" + old.getId())).isNull();
        assertThat(contextRows(old)).isZero();
        assertThat(exists(young) && exists(failed) && exists(otherApp)).isTrue();
    }

    @Test
    void legacyRetryJobHandsDueInitRecordsToTheirExecutorWithTheMongoMessage() throws InterruptedException {
        // Legacy record: plain insert with no framework version set, pointing by bean name at the
        // test's Executor.
        ExecutorRecord record = new ExecutorRecord();
        record.setExecutorName("legacy");
        record.setExecutorBeanName("legacyExecutor");
        record.setStatus("INIT");
        record.setNextExecuteTime(DateUtils.addHours(new Date(), 1));
        record.setMaxRetryTimes(3);
        mapper.insert(record);
        saveMongoMessage(record, "from mongo");
        // Made due only after the Mongo message is saved, so the first pick-up already finds it.
        jdbcTemplate.update("update t_executor_record set next_execute_time = now() - interval 1 second where id = ?", record.getId());
        for (int i = 0; i < 50 && LegacyExecutor.retried.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(LegacyExecutor.retried).singleElement().satisfies(retried -> {
            assertThat(retried.getId()).isEqualTo(record.getId());
            // The message column was never set, so this value can only have come from Mongo.
            assertThat(retried.getMessage()).isEqualTo("from mongo");
        });
    }
}
