/*
 * Boots the library with the example's settings and ships one order per program argument, then
 * waits for the scheduled retry to finish the failed ones. It remembers the highest record id
 * before the calls, so only rows written by this run are counted and printed. After the calls it
 * polls once a second, for at most 90 seconds, until none of those rows is INIT or EXCEPTION,
 * prints them again and exits with Spring's exit code. Infrastructure is also imported by tests
 * that build their own context.
 */
package com.melnetec.executor.example;

import com.melnetec.executor.annotation.EnableConsistency;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.poizon.scp.framwork.cache.util.DistributeLockUtil;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An application that uses the library: MariaDB and Redis on this machine (application.properties),
 * MongoDB in process (mongo-java-server), and the lock bean. It ships one order for each argument;
 * an order whose number starts with "fail" fails once and is taken up by the scheduled retry.
 */
@SpringBootApplication
@EnableConsistency(applicationName = "consistency-example")
public class ExampleApplication {

    /** The beans that the application declares for the library. */
    @Configuration
    public static class Infrastructure {

        /**
         * shutdown stops the in-memory server when the context closes.
         */
        @Bean(destroyMethod = "shutdown")
        public MongoServer mongoServer() {
            return new MongoServer(new MemoryBackend());
        }

        @Bean
        public MongoClient mongoClient(MongoServer mongoServer) {
            // The server binds to a local port and returns the connection string that the client
            // uses.
            return MongoClients.create(mongoServer.bindAndGetConnectionString());
        }

        @Bean
        public DistributeLockUtil distributeLockUtil(StringRedisTemplate stringRedisTemplate) {
            return new DistributeLockUtil(stringRedisTemplate);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
        // coalesce gives 0 for an empty table; with max id 41 only rows 42 and up belong to this
        // run.
        long lastId = jdbcTemplate.queryForObject("select coalesce(max(id), 0) from t_executor_record", Long.class);
        OrderService orderService = context.getBean(OrderService.class);
        for (String orderNo : args) {
            orderService.ship(orderNo);
        }
        printRecords(jdbcTemplate, lastId, "after the calls");
        // the scheduled retry runs every 20 s
        for (int second = 0; second < 90 && countOpen(jdbcTemplate, lastId) > 0; second++) {
            Thread.sleep(1000);
        }
        printRecords(jdbcTemplate, lastId, "after the scheduled retry");
        // SpringApplication.exit closes the context and returns the exit code, which ends the JVM.
        System.exit(SpringApplication.exit(context));
    }

    private static int countOpen(JdbcTemplate jdbcTemplate, long lastId) {
        // INIT and EXCEPTION are the statuses that still await a run.
        return jdbcTemplate.queryForObject("select count(*) from t_executor_record where id > ? and status in ('INIT', 'EXCEPTION')",
                Integer.class, lastId);
    }

    private static void printRecords(JdbcTemplate jdbcTemplate, long lastId, String when) {
        List<Map<String, Object>> records = jdbcTemplate.queryForList("select id, method_name, referene_no, message, status, retry_times, "
                + "last_throwable_msg, next_execute_time from t_executor_record where id > ? order by id", lastId);
        System.out.println("Records " + when + ":");
        records.forEach(record -> System.out.println("  " + record));
    }
}
