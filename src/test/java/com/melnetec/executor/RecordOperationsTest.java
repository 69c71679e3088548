/*
 * Exercises ExecuteRecordMapper against the database, and the failure alert. Rows are inserted
 * through the mapper or with raw SQL, then ids, scans, optimistic version checks and status rules
 * are checked through the affected-row counts the mapper returns. One test resets a FAILED record
 * and triggers the scheduled retry with TestBeans.runScheduledRetry until it is DONE. The last
 * test captures the webhook request RetryFailNotify makes, with the messageToken property set to
 * t0ken.
 */
package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.context.GloablePropertiesManager;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.example.OrderService;
import com.melnetec.executor.notify.RetryFailNotify;
import com.melnetec.executor.util.DateUtils;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Job 15 (the ExecuteRecordMapper bean against MariaDB) and job 14 (the failure alert).
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "executor.notify.messageToken=t0ken")
class RecordOperationsTest {

    @Autowired
    private ExecuteRecordMapper mapper;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private OrderService orderService;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private RetryFailNotify retryFailNotify;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("delete from t_executor_record");
    }

    /**
     * Inserts a legacy record through insert, not insertV2, due now with message m; the generated
     * id is filled into the returned object.
     */
    private ExecutorRecord newRecord(String status) {
        ExecutorRecord record = new ExecutorRecord();
        record.setExecutorName("legacy");
        record.setExecutorBeanName("legacyExecutor");
        record.setStatus(status);
        record.setNextExecuteTime(new Date());
        record.setMaxRetryTimes(3);
        record.setMessage("m");
        mapper.insert(record);
        return record;
    }

    @Test
    void insertsGiveIdsAndSelectAndDeleteFindThem() {
        ExecutorRecord legacy = newRecord("INIT");
        // v2 is inserted once by newRecord and again by insertV2; the second insert yields a new,
        // larger id that overwrites the object's id.
        ExecutorRecord v2 = newRecord("INIT");
        v2.setRetryTimes(0);
        v2.setFrameworkVersion(2);
        mapper.insertV2(v2);
        assertThat(v2.getId()).isGreaterThan(legacy.getId());
        assertThat(mapper.selectById(legacy.getId())).satisfies(r -> {
            assertThat(r.getExecutorBeanName()).isEqualTo("legacyExecutor");
            assertThat(r.getStatus()).isEqualTo("INIT");
            // A freshly inserted record starts at version 0.
            assertThat(r.getVersion()).isZero();
        });
        // Plain insert stores framework_version 1.
        assertThat(jdbcTemplate.queryForObject("select framework_version from t_executor_record where id = ?", Integer.class, legacy.getId())).isEqualTo(1);
        mapper.deleteById(legacy.getId());
        assertThat(jdbcTemplate.queryForObject("select count(*) from t_executor_record where id = ?", Long.class, legacy.getId())).isZero();
    }

    @Test
    void scansReadRowsWholeAfterOneWhoseLastColumnIsNull() {
        // due in an hour and 5 days old, so the running jobs leave them alone; the first of each pair ends in null
        String sql = "insert into t_executor_record (executor_name, status, framework_version, message, serializer_listener, "
                + "active_profiles, application_name, next_execute_time, modify_time) values (?, ?, ?, ?, ?, 'p', ?, "
                + "now() + interval ? minute, now() - interval 5 day)";
        // Rows get this application's name so the scans can return them.
        String application = GloablePropertiesManager.getApplicationName();
        // In each pair the null-ending row is due a minute earlier (60 vs 61) and is expected
        // first.
        jdbcTemplate.update(sql, "v1-null", "INIT", 1, null, "", application, 60);
        jdbcTemplate.update(sql, "v1", "INIT", 1, "m", "", application, 61);
        jdbcTemplate.update(sql, "v2-null", "INIT", 2, "m", null, application, 60);
        jdbcTemplate.update(sql, "v2", "INIT", 2, "m", "", application, 61);
        jdbcTemplate.update(sql, "done-null", "DONE", 2, null, "", application, 60);
        jdbcTemplate.update(sql, "done", "DONE", 2, "m", "", application, 61);
        // A cutoff two hours ahead makes all six rows count as timed out.
        String later = DateUtils.formatDateTime(new Date(System.currentTimeMillis() + 2 * 3600_000));
        // The legacy scan should return only version-1 INIT rows, the V2 scan with profile p only
        // version-2 INIT rows, and the DONE scan with 4 days both 5-day-old DONE rows.
        assertThat(mapper.getTimeoutInitMessageRecordList(later, 10)).extracting(ExecutorRecord::getExecutorName).containsExactly("v1-null", "v1");
        assertThat(mapper.getTimeoutInitMessageRecordListV2(later, 10, "p")).extracting(ExecutorRecord::getExecutorName).containsExactly("v2-null", "v2");
        assertThat(mapper.getDoneExecuteRecordByPreviousDay(4, 10)).extracting(ExecutorRecord::getExecutorName).containsExactlyInAnyOrder("done-null", "done");
    }

    @Test
    void versionedOperationsChangeNothingOnAStaleVersionOrOutsideInit() {
        ExecutorRecord record = newRecord("INIT");
        record.setMessage("new");
        // Matches version 0 and moves the row to 1, so repeating with the object's stale 0 changes
        // nothing.
        assertThat(mapper.updateMessage(record)).isEqualTo(1);
        assertThat(mapper.updateMessage(record)).isZero();
        // The test moves the object's version by hand to follow the row: 1, then 2, 3 and 4.
        record.setVersion(1);
        assertThat(mapper.increaseVersion(record)).isEqualTo(1);
        assertThat(mapper.increaseVersion(record)).isZero();
        record.setVersion(2);
        record.setRetryTimes(2);
        assertThat(mapper.setNextExecuteTime(record)).isEqualTo(1);
        record.setStatus("EXCEPTION");
        // Version 2 is stale because setNextExecuteTime moved the row to 3.
        assertThat(mapper.changeStatus(record)).isZero();
        record.setVersion(3);
        assertThat(mapper.changeStatus(record)).isEqualTo(1);
        record.setVersion(4);
        // Version 4 is current, but the row is now EXCEPTION, so this INIT-only update matches
        // nothing.
        assertThat(mapper.setNextExecuteTime(record)).isZero();
        // Final row: message from the first update, retry_times 2 from setNextExecuteTime, version
        // raised four times from 0.
        assertThat(mapper.selectById(record.getId())).satisfies(r -> {
            assertThat(r.getMessage()).isEqualTo("new");
            assertThat(r.getStatus()).isEqualTo("EXCEPTION");
            assertThat(r.getRetryTimes()).isEqualTo(2);
            assertThat(r.getVersion()).isEqualTo(4);
        });
    }

    @Test
    void doneRecordsAreNeverUpdatedAndSetStatusDoneWorksByIdAndName() {
        ExecutorRecord record = newRecord("INIT");
        assertThat(mapper.setStatusDone(record.getId())).isEqualTo(1);
        record.setStatus("EXCEPTION");
        record.setRetryTimes(1);
        // Once DONE, neither updateStatus nor updateStatusById changes the row.
        assertThat(mapper.updateStatus(record)).isZero();
        assertThat(mapper.updateStatusById(record.getId(), ExecutorRecordStatus.FAILED)).isZero();

        ExecutorRecord other = newRecord("EXCEPTION");
        assertThat(mapper.updateStatusById(other.getId(), ExecutorRecordStatus.FAILED)).isEqualTo(1);
        // By executor name it counts both "legacy" rows, the already DONE one included, giving 2.
        assertThat(mapper.setStatusDone("legacy")).isEqualTo(2);
        assertThat(mapper.selectById(other.getId()).getStatus()).isEqualTo("DONE");
    }

    @Test
    void resetFailedRecordIsTakenUpByTheScheduledRetry() throws InterruptedException {
        orderService.ship("fail-reset");
        long id = jdbcTemplate.queryForObject("select id from t_executor_record where referene_no = 'fail-reset'", Long.class);
        mapper.updateStatusById(id, ExecutorRecordStatus.FAILED);
        // FAILED and not due, so the retry below depends on the reset making the record INIT and
        // runnable again.
        jdbcTemplate.update("update t_executor_record set next_execute_time = now() + interval 1 hour where id = ?", id);

        assertThat(mapper.setStatusInitAndResetRetryTimes(id)).isEqualTo(1);
        assertThat(mapper.selectById(id)).satisfies(r -> {
            assertThat(r.getStatus()).isEqualTo("INIT");
            assertThat(r.getRetryTimes()).isEqualTo(1);
        });
        // Triggers the scheduled retry on every tenth poll, about once a second, for up to five
        // seconds.
        for (int i = 0; i < 50 && !"DONE".equals(mapper.selectById(id).getStatus()); i++) {
            if (i % 10 == 0) {
                TestBeans.runScheduledRetry(scheduledTaskHolder);
            }
            Thread.sleep(100);
        }
        assertThat(mapper.selectById(id).getStatus()).isEqualTo("DONE");
    }

    @Test
    void failureAlertPostsTitleAndTextToTheWebhookWithTheToken() throws Exception {
        ExecutorRecord record = newRecord("FAILED");
        // webhookRequests collects the requests made while the lambda runs; each entry is the
        // path, a space, then the body.
        List<String> requests = TestBeans.webhookRequests(() -> assertThat(retryFailNotify.sendFeiShuWarn(record)).isTrue());
        assertThat(requests).hasSize(1);
        String[] request = requests.get(0).split(" ", 2);
        // The token from executor.notify.messageToken ends the webhook path.
        assertThat(request[0]).isEqualTo("/hook/t0ken");
        JSONObject body = JSON.parseObject(request[1]);
        assertThat(body.getString("title")).isNotBlank();
        // The text must name the record id, the executor name and the message.
        assertThat(body.getString("text")).contains(String.valueOf(record.getId()), "legacy", "m");
    }
}
