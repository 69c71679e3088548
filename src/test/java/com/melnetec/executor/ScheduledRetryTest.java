/*
 * Tests that a failed call leaves a record in EXCEPTION and that a forced scheduled retry replays
 * it with its original arguments, counts retries, and ends in DONE or FAILED. Also covered:
 * records of another application or profile, or already DONE, are skipped; a call made inside a
 * retry is only recorded; a serializer listener controls the stored message; and large arguments
 * are kept outside the row. Retries go through TestBeans.retry, given a stop condition on the
 * record's row.
 */
package com.melnetec.executor;

import static com.melnetec.executor.TestBeans.record;
import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.TestBeans.Calls;
import com.melnetec.executor.example.ExampleApplication;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Job 4 (scheduled retry) with jobs 5 (nested call), 7 (custom serialization) and 11 (large arguments).
 */
@SpringBootTest(classes = {ExampleApplication.class, TestBeans.class})
class ScheduledRetryTest {

    @Autowired
    private Calls calls;
    @Autowired
    private TestBeans.Listener globalListener;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("delete from t_executor_record");
    }

    // Stops when the row reaches untilStatus or no longer exists, since a clear policy may delete
    // it.
    private Map<String, Object> retry(String key, String untilStatus) throws InterruptedException {
        return TestBeans.retry(jdbcTemplate, scheduledTaskHolder, key, record -> record == null || untilStatus.equals(record.get("status")));
    }

    @Test
    void dueRecordIsRetriedWithItsDtoAndPrimitiveArguments() throws InterruptedException {
        TestBeans.Order order = new TestBeans.Order();
        order.setNo("dto");
        order.setAmount(42);
        Calls.failures.put("dto", 1);
        calls.order(order);
        // One failure leaves the record in EXCEPTION; seen is emptied so only the retry's argument
        // is checked.
        assertThat(record(jdbcTemplate, "dto")).containsEntry("status", "EXCEPTION");
        Calls.seen.clear();

        assertThat(retry("dto", "DONE")).containsEntry("status", "DONE");
        // The DTO is rebuilt from the stored message with amount 42 intact.
        assertThat(Calls.seen.get("dto")).isInstanceOfSatisfying(TestBeans.Order.class, o -> assertThat(o.getAmount()).isEqualTo(42));

        Calls.failures.put("int", 1);
        calls.amount("int", 7);
        assertThat(retry("int", "DONE")).containsEntry("status", "DONE");
        // A primitive int argument also survives the round trip.
        assertThat(Calls.seen).containsEntry("int", 7);
    }

    @Test
    void failedRetryCountsUpAndTheLastOneFailsAndCloses() throws InterruptedException {
        // Three queued failures: the call and both retries fail, and the second retry, at
        // retry_times 2, is expected to end it FAILED.
        Calls.failures.put("twice", 3);
        calls.twice("twice");
        // Taken a second early so the next time set by the first retry is sure to be after it.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);

        Map<String, Object> first = TestBeans.retry(jdbcTemplate, scheduledTaskHolder, "twice", record -> Integer.valueOf(1).equals(record.get("retry_times")));
        assertThat(first).containsEntry("status", "EXCEPTION").containsEntry("retry_times", 1)
                .containsEntry("last_throwable_msg", "failed twice");
        assertThat((Timestamp) first.get("next_execute_time")).isAfter(before);
        // close is not sent while retries remain; it comes with the final FAILED state.
        assertThat(globalListener.events).doesNotContain("close twice failed twice");

        assertThat(retry("twice", "FAILED")).containsEntry("status", "FAILED").containsEntry("retry_times", 2);
        assertThat(globalListener.events).contains("close twice failed twice");
    }

    @Test
    void recordsOfOtherApplicationsOrProfilesAndDoneRecordsAreNotRun() throws InterruptedException {
        for (String key : new String[] {"other-app", "other-profile", "done"}) {
            Calls.failures.put(key, 1);
            calls.plain(key);
        }
        // Each row is changed only after its call, so just one filter field differs, and then
        // every record is made due.
        jdbcTemplate.update("update t_executor_record set application_name = 'other' where referene_no = 'other-app'");
        jdbcTemplate.update("update t_executor_record set active_profiles = 'other' where referene_no = 'other-profile'");
        jdbcTemplate.update("update t_executor_record set status = 'DONE' where referene_no = 'done'");
        jdbcTemplate.update("update t_executor_record set next_execute_time = now() - interval 1 second");
        TestBeans.runScheduledRetry(scheduledTaskHolder);
        Thread.sleep(500);
        // containsOnlyOnce: each key ran in its original call and never in the retry.
        assertThat(Calls.runs).containsOnlyOnce("other-app", "other-profile", "done");
    }

    @Test
    void nestedCallInsideRetryIsOnlyRecorded() throws InterruptedException {
        Calls.failures.put("outer", 1);
        calls.outer("outer");
        assertThat(retry("outer", "DONE")).containsEntry("status", "DONE");
        // The nested call made during the retry is expected to be recorded but not run, so its row
        // stays INIT.
        assertThat(record(jdbcTemplate, "outer-inner")).containsEntry("status", "INIT").containsEntry("method_name", "inner");
    }

    @Test
    void serializerListenerWritesTheMessageAndReadsItBack() throws InterruptedException {
        Calls.failures.put("ser", 1);
        calls.serialized("ser", "payload");
        // The listener's format, pipe:key|payload, is what lands in the message column.
        assertThat(record(jdbcTemplate, "ser")).containsEntry("message", "pipe:ser|payload");
        Calls.seen.clear();
        assertThat(retry("ser", "DONE")).containsEntry("status", "DONE");
        // The listener parses it back, so the method gets the bare payload.
        assertThat(Calls.seen).containsEntry("ser", "payload");
    }

    @Test
    void largeArgumentsGoToMongoAndComeBackOnRetry() throws InterruptedException {
        // 5000 characters are expected to move out of the row, leaving the message column empty.
        String big = "x".repeat(5000);
        Calls.failures.put("big", 1);
        calls.payload("big", big);
        assertThat(record(jdbcTemplate, "big")).containsEntry("message", "");
        // Gives the out-of-row save time to finish before the retry reads it.
        Thread.sleep(500);
        Calls.seen.clear();
        assertThat(retry("big", "DONE")).containsEntry("status", "DONE");
        assertThat(Calls.seen).containsEntry("big", big);
    }
}
