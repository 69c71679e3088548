package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetec.executor.annotation.EnableConsistency;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.example.OrderService;
import com.melnetec.executor.job.ExecuteRecordRetryJob;
import com.melnetec.executor.notify.RetryFailNotify;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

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
        jdbcTemplate.execute("create table if not exists s_record like t_executor_record");
        jdbcTemplate.update("delete from s_record");
        context.getBean(OrderService.class).ship("settings");
        assertThat(jdbcTemplate.queryForMap("select * from s_record")).containsEntry("application_name", "from-spring")
                .containsEntry("referene_no", "settings").containsEntry("status", "DONE");
    }

    @Test
    void retryJobIsLeftOut() {
        assertThat(context.getBeanNamesForType(ExecuteRecordRetryJob.class)).isEmpty();
        assertThat(context.getBeanNamesForType(ExecuteRecordMapper.class)).isNotEmpty();
    }

    @Test
    void blankTokenSendsNoAlert() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("executor.notify.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ExecutorRecord record = new ExecutorRecord();
            record.setId(1L);
            context.getBean(RetryFailNotify.class).sendFeiShuWarn(record);
            Thread.sleep(300);
            assertThat(requests).hasValue(0);
        } finally {
            System.clearProperty("executor.notify.url");
            server.stop(0);
        }
    }
}
