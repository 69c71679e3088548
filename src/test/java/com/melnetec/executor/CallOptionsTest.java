/*
 * Tests the per-call options of the annotated TestBeans.Calls methods: which retry listener sees a
 * call, how business context is stored and handed back, the delay before the next attempt, and
 * whether a finished record is deleted or marked DONE. Failures are injected by putting a count
 * into Calls.failures before the call. Retries go through TestBeans.retry, given the
 * ScheduledTaskHolder and a stop condition on the row. Rows are found by referene_no, which these
 * calls fill with their first argument.
 */
package com.melnetec.executor;

import static com.melnetec.executor.TestBeans.record;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnetec.executor.TestBeans.Calls;
import com.melnetec.executor.TestBeans.ContextHolder;
import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.entity.BusinessContextRecord;
import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.policy.ScheduleClearRecordPolicy;
import com.melnetec.executor.support.ConsistencyExecutorManager;

import java.sql.Timestamp;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Jobs 6 (retry listeners), 8 (business context), 9 (delay) and 10 (clear policy).
 */
@SpringBootTest(classes = {ExampleApplication.class, TestBeans.class})
class CallOptionsTest {

    @Autowired
    private Calls calls;
    @Autowired
    private TestBeans.Listener globalListener;
    @Autowired
    @Qualifier("namedListener")
    private TestBeans.Listener namedListener;
    @Autowired
    private ContextHolder contextHolder;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private BusinessContextRecordMapper contextMapper;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("delete from t_executor_record");
        // The holder's static map is shared with the beans, so it is emptied to keep one test's
        // context out of the next.
        ContextHolder.current.clear();
    }

    private long contextRows(String key) {
        return jdbcTemplate.queryForObject("select count(*) from business_context_record c join t_executor_record r "
                + "on c.executor_record_id = r.id where r.referene_no = ?", Long.class, key);
    }

    @Test
    void globalListenerServesAnnotationsWithoutListenersAndNamedOnesReplaceIt() {
        // One injected failure makes the call fail, so the global listener records an error event
        // for it.
        Calls.failures.put("global", 1);
        calls.plain("global");
        assertThat(globalListener.events).contains("open global", "error global failed global");

        // named has its own listener list, so the global listener must not see this call.
        calls.named("named");
        assertThat(namedListener.events).contains("open named");
        assertThat(globalListener.events).doesNotContain("open named");
    }

    @Test
    void openReturningFalseStopsTheCallBeforeAnyRecord() {
        // Expects the call to stop with ConsistencyException before both the method body and the
        // record insert.
        assertThatThrownBy(() -> calls.named("veto")).isInstanceOf(ConsistencyException.class);
        assertThat(Calls.runs).doesNotContain("veto");
        assertThat(record(jdbcTemplate, "veto")).isNull();
    }

    @Test
    void businessContextIsStoredHandedBackOnRetryAndCleared() throws InterruptedException {
        // Context placed in the holder before the call is expected in business_context_record as
        // name user, JSON u1.
        ContextHolder.current.put("user", "u1");
        Calls.failures.put("ctx", 1);
        calls.withContext("ctx");
        assertThat(jdbcTemplate.queryForMap("select context_name, context_json_str from business_context_record c "
                + "join t_executor_record r on c.executor_record_id = r.id where r.referene_no = 'ctx'"))
                .containsEntry("context_name", "user").containsEntry("context_json_str", "u1");

        // Emptied before the retry so the restored value can only come from the stored row.
        ContextHolder.current.clear();
        TestBeans.retry(jdbcTemplate, scheduledTaskHolder, "ctx", record -> "DONE".equals(record.get("status")));
        assertThat(Calls.seen).containsEntry("ctx", Map.of("user", "u1"));
        // The holder's cleared list must contain the restored map, showing the context was removed
        // again after the run.
        assertThat(contextHolder.cleared).contains(Map.of("user", "u1"));
    }

    @Test
    void businessContextIsHandedBackBeforeAnAsyncRun() throws InterruptedException {
        transactionTemplate.executeWithoutResult(status -> {
            ContextHolder.current.put("user", "u2");
            calls.asyncWithContext("async-ctx");
            // Emptied inside the transaction, before the after-commit run, so the pool thread can
            // only get u2 from the stored context.
            ContextHolder.current.clear();
        });
        for (int i = 0; i < 50 && !Calls.seen.containsKey("async-ctx"); i++) {
            Thread.sleep(100);
        }
        assertThat(Calls.seen).containsEntry("async-ctx", Map.of("user", "u2"));
    }

    @Test
    void contextRowsAfterOneWithoutJsonAreListedWhole() {
        // Removes rows an earlier run left under id -1.
        jdbcTemplate.update("delete from business_context_record where executor_record_id = -1");
        // The first row has a null JSON column; the mapper is expected to return both rows with
        // their names.
        jdbcTemplate.update("insert into business_context_record (executor_record_id, context_name, context_json_str) "
                + "values (-1, 'empty', null), (-1, 'user', 'u4')");
        assertThat(contextMapper.listByExecutorRecordId(-1)).extracting(BusinessContextRecord::getContextName)
                .containsExactlyInAnyOrder("empty", "user");
    }

    private void assertNextExecuteInSeconds(String key, long seconds) {
        long next = ((Timestamp) record(jdbcTemplate, key).get("next_execute_time")).getTime();
        // Window from seconds*1000 minus 2000 to plus 1000 ms allows for time passed since the
        // failure; e.g. 30 accepts 28 to 31 seconds ahead.
        assertThat(next - System.currentTimeMillis()).isBetween(seconds * 1000 - 2000, seconds * 1000 + 1000);
    }

    // Arms one failure for the key, then calls the method with the key as its argument.
    private void failOnce(String key, Consumer<String> call) {
        Calls.failures.put(key, 1);
        call.accept(key);
    }

    @Test
    void delayIsFixedOrExponentialAndCapped() throws InterruptedException {
        failOnce("fixed", calls::fixedDelay);
        assertNextExecuteInSeconds("fixed", 30);
        failOnce("exp", calls::exponential);
        // The first exponential delay is expected at 8 seconds; after one failed retry the next is
        // expected at 27.
        assertNextExecuteInSeconds("exp", 8);
        failOnce("capped", calls::capped);
        // capped and cappedAtOneDay expect their delay clamped to 60 seconds and 86400 seconds,
        // one day.
        assertNextExecuteInSeconds("capped", 60);
        failOnce("day", calls::cappedAtOneDay);
        assertNextExecuteInSeconds("day", 86400);

        // The first retry fails too, so a new delay is set once retry_times reaches 1.
        Calls.failures.put("exp", 1);
        TestBeans.retry(jdbcTemplate, scheduledTaskHolder, "exp", record -> Integer.valueOf(1).equals(record.get("retry_times")));
        assertNextExecuteInSeconds("exp", 27);
    }

    @Test
    void clearPolicyDeletesOrMarksDoneAndTheDefaultFollowsTheSetting() {
        ContextHolder.current.put("user", "u3");
        // syncClear is expected to delete the record and its context rows right after success.
        calls.syncClear("sync");
        assertThat(record(jdbcTemplate, "sync")).isNull();
        assertThat(jdbcTemplate.queryForObject("select count(*) from business_context_record where context_json_str = 'u3'", Long.class)).isZero();

        // scheduleClear keeps the record, only marked DONE, for later clearing.
        calls.scheduleClear("schedule");
        assertThat(record(jdbcTemplate, "schedule")).containsEntry("status", "DONE");

        // Added first, this source overrides executor.clear.policy for plain, which relies on the
        // setting.
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of("executor.clear.policy", "SYNC_CLEAR_RECORD")));
        calls.plain("by-setting");
        assertThat(record(jdbcTemplate, "by-setting")).isNull();

        // An unrecognized value, here a bean-style name, is expected to fall back to marking DONE.
        environment.getPropertySources().replace("test", new MapPropertySource("test", Map.of("executor.clear.policy", "syncClearRecordPolicy")));
        calls.plain("unknown-setting");
        assertThat(record(jdbcTemplate, "unknown-setting")).containsEntry("status", "DONE");
        // Removed so the override does not reach other tests that share the cached context.
        environment.getPropertySources().remove("test");

        // A null policy argument resolves to ScheduleClearRecordPolicy.
        assertThat(ConsistencyExecutorManager.getInstance().getClearRecordPolicy(null)).isInstanceOf(ScheduleClearRecordPolicy.class);
    }
}
