/*
 * Spring Boot tests of the async option through TestBeans.Calls, checked with its static runs and
 * seen maps and with the record row that TestBeans.record reads. Outside a transaction the call is
 * expected to run at once. Inside one it should run on a pool thread only after commit, and after
 * a rollback neither the run nor the row should exist. With the system property mode=test, an
 * async call inside a transaction is expected to run on the caller's thread.
 */
package com.melnetec.executor;

import static com.melnetec.executor.TestBeans.record;
import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job 3: async calls, outside a transaction, after its commit, and not after a rollback; with
 * -Dmode=test an async call takes the sync path. Also referenceNo and the environment coloring.
 */
@SpringBootTest(classes = {ExampleApplication.class, TestBeans.class})
class AsyncCallTest {

    @Autowired
    private TestBeans.Calls calls;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void outsideTransactionRunsAtOnceUnderTheRecordLock() {
        calls.async("now");
        assertThat(TestBeans.Calls.runs).contains("now");
        assertThat(TestBeans.Calls.seen).containsEntry("now:locked", true);
        assertThat(record(jdbcTemplate, "now")).containsEntry("status", "DONE").containsEntry("active_profiles", "default^blue")
                .containsEntry("referene_no", "now");
    }

    @Test
    void insideTransactionRunsAfterCommitOnThePool() throws InterruptedException {
        transactionTemplate.executeWithoutResult(status -> {
            calls.async("commit");
            // Still inside the transaction, so the call must not have run yet.
            assertThat(TestBeans.Calls.runs).doesNotContain("commit");
        });
        // Polls up to 50 times at 100 ms, about five seconds, for the pool thread to finish.
        for (int i = 0; i < 50 && !"DONE".equals(record(jdbcTemplate, "commit").get("status")); i++) {
            Thread.sleep(100);
        }
        assertThat(record(jdbcTemplate, "commit")).containsEntry("status", "DONE");
        // The prefix comes from AsyncExecutorThreadFactory, so the run left the caller's thread.
        assertThat((String) TestBeans.Calls.seen.get("commit:thread")).startsWith("ASYNC_EXECUTOR_THREAD_");
        assertThat(TestBeans.Calls.seen).containsEntry("commit:locked", true);
    }

    @Test
    void rollbackRunsNothingAndLeavesNoRecord() throws InterruptedException {
        transactionTemplate.executeWithoutResult(status -> {
            calls.async("rollback");
            status.setRollbackOnly();
        });
        // A pool run would finish well within this wait, so the negative checks below mean
        // something.
        Thread.sleep(500);
        assertThat(TestBeans.Calls.runs).doesNotContain("rollback");
        assertThat(record(jdbcTemplate, "rollback")).isNull();
    }

    @Test
    void testModeRunsAsyncCallsOnTheSyncPath() {
        System.setProperty("mode", "test");
        try {
            transactionTemplate.executeWithoutResult(status -> {
                calls.async("mode");
                assertThat(TestBeans.Calls.runs).contains("mode");
                // Same thread name as the caller shows the sync path was taken.
                assertThat(TestBeans.Calls.seen).containsEntry("mode:thread", Thread.currentThread().getName());
            });
        } finally {
            // Cleared in finally so the property cannot leak into later tests in the same JVM.
            System.clearProperty("mode");
        }
    }
}
