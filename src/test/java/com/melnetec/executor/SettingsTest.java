/*
 * Runs the library in a context whose @EnableConsistency gives no application name, with
 * properties that switch off the retry job, empty the alert token and build the record table name
 * from a prefix plus a name. One test creates that table from the default one, ships an order
 * through OrderService and reads the single row back to see the name from spring.application.name.
 * One checks bean presence in the context. One drives the alert method through a local webhook and
 * expects no request.
 */
package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.annotation.EnableConsistency;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.example.OrderService;
import com.melnetec.executor.job.ExecuteRecordRetryJob;
import com.melnetec.executor.notify.RetryFailNotify;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An application whose @EnableConsistency names no application, with settings changed: the name
 * comes from spring.application.name, the legacy retry job is left out, the table names follow the
 * settings and a blank alert token sends nothing.
 */
@SpringBootTest(classes = SettingsTest.NamelessApplication.class, properties = {
        "spring.application.name=from-spring", "async.retry.job=false", "executor.notify.messageToken=",
        "executor.datasource.tableName_prefix=s_", "executor.datasource.tableName=record"})
class SettingsTest {

    // Has no component scan, so the context holds auto-configuration, the library's beans,
    // Infrastructure's MongoDB server, client and lock bean, and OrderService, but not the
    // example's other beans.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableConsistency
    @Import({ExampleApplication.Infrastructure.class, OrderService.class})
    static class NamelessApplication {
    }

    @Autowired
    private ApplicationContext context;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ExecuteRecordMapper mapper;

    @Test
    void nameComesFromSpringAndTablesFromTheSettings() {
        // The settings give prefix s_ plus name record, so the library writes to s_record; copying
        // t_executor_record's structure creates it, and "if not exists" lets reruns pass.
        jdbcTemplate.execute("create table if not exists s_record like t_executor_record");
        // Rows from an earlier run are removed because queryForMap below fails unless exactly one
        // row matches.
        jdbcTemplate.update("delete from s_record");
        context.getBean(OrderService.class).ship("settings");
        assertThat(jdbcTemplate.queryForMap("select * from s_record")).containsEntry("application_name", "from-spring")
                .containsEntry("referene_no", "settings").containsEntry("status", "DONE");
    }

    @Test
    void retryJobIsLeftOut() {
        // async.retry.job=false leaves out the job bean.
        assertThat(context.getBeanNamesForType(ExecuteRecordRetryJob.class)).isEmpty();
        // The mapper is still there, so the empty result above comes from the property, not from
        // the whole library being absent.
        assertThat(context.getBeanNamesForType(ExecuteRecordMapper.class)).isNotEmpty();
    }

    @Test
    void blankTokenSendsNoAlert() throws Exception {
        ExecutorRecord record = new ExecutorRecord();
        record.setId(1L);
        // webhookRequests points executor.notify.url at a local server only while the alert runs;
        // an empty list means no HTTP request arrived with the blank token.
        assertThat(TestBeans.webhookRequests(() -> context.getBean(RetryFailNotify.class).sendFeiShuWarn(record))).isEmpty();
    }
}
