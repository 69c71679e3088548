/*
 * Supplies the beans and helpers that the library's integration tests share. Every annotated
 * method of Calls hands its key to run, which records the call in static collections and throws
 * while failures for that key remain; tests seed failures before a call and read runs and seen
 * afterwards. The listeners, the pipe serializer, the context holder and the coloring are beans
 * the library picks up, and tests read their recorded events. retry makes a record due and fires
 * the registered cron task until a predicate holds; webhookRequests captures alert requests on a
 * local server.
 */
package com.melnetec.executor;

import com.melnetec.executor.annotation.Delay;
import com.melnetec.executor.annotation.EventualConsistency;
import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.enums.ClearRecordPolicyEnum;
import com.melnetec.executor.listener.AbstractSerializerListener;
import com.melnetec.executor.listener.ContextListener;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.util.EnvironmentColoringService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Beans that the tests add to the example's context: an annotated service, listeners, a serializer,
 * a context listener and an environment coloring; and helpers to read records and run the retry.
 */
@TestConfiguration
public class TestBeans {

    /** Every call of an annotated method is seen here (static: the bean is a proxy); a key with failures left throws. */
    public static class Calls {
        /**
         * Keys in call order; a key appears again for each retry.
         */
        public static final List<String> runs = new CopyOnWriteArrayList<>();
        /**
         * Failures still to throw per key; a test sets it before the call.
         */
        public static final Map<String, Integer> failures = new ConcurrentHashMap<>();
        /**
         * Per key, the argument seen, plus key:locked and key:thread entries.
         */
        public static final Map<String, Object> seen = new ConcurrentHashMap<>();
        @Autowired
        private StringRedisTemplate redis;
        @Autowired
        private Nested nested;

        /**
         * Every annotated method ends here, so a test only needs the key to inspect a call.
         */
        private void run(String key, Object argument) {
            runs.add(key);
            seen.put(key, argument);
            ConsistencyContext context = ConsistencyContextHolder.getContext();
            // true only when a library context is set and Redis holds C_L: followed by the record
            // id while the body runs.
            seen.put(key + ":locked", context != null && Boolean.TRUE.equals(redis.hasKey("C_L:" + context.getRecordId())));
            // Lets tests compare the thread that ran the body with their own.
            seen.put(key + ":thread", Thread.currentThread().getName());
            // merge subtracts one per call: failures 2 gives 1 then 0, both thrown, then -1 and
            // success; a key never set becomes -1 and never throws.
            if (failures.merge(key, -1, Integer::sum) >= 0) {
                throw new IllegalStateException("failed " + key);
            }
        }

        /**
         * With a 60-second delay a failed record is not due again soon; retry() makes it due
         * itself.
         */
        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 60))
        public void plain(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 60))
        public void payload(String key, String payload) {
            run(key, payload);
        }

        @EventualConsistency(async = true, referenceNo = "#key")
        public void async(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#order.no", delay = @Delay(delay = 60))
        public void order(Order order) {
            run(order.getNo(), order);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 60))
        public void amount(String key, int amount) {
            run(key, amount);
        }

        /**
         * Retries for this key are capped at 2.
         */
        @EventualConsistency(referenceNo = "#key", maxRetryTimes = 2, delay = @Delay(delay = 60))
        public void twice(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 60))
        public void outer(String key) {
            run(key, key);
            // Goes through the Nested bean, whose inner always throws, with a message saying it
            // may only be recorded during a retry.
            nested.inner(key + "-inner");
        }

        /**
         * Names namedListener, so its events can be read apart from those of globalListener.
         */
        @EventualConsistency(referenceNo = "#key", listeners = {"namedListener"})
        public void named(String key) {
            run(key, key);
        }

        /**
         * The pipe serializer writes this call's arguments, e.g. key k and other x as "pipe:k|x".
         */
        @EventualConsistency(referenceNo = "#key", serializerListener = "pipeSerializer", delay = @Delay(delay = 60))
        public void serialized(String key, String other) {
            run(key, other);
        }

        @EventualConsistency(referenceNo = "#key", manageContext = true, delay = @Delay(delay = 60))
        public void withContext(String key) {
            // A copy is taken because ContextHolder replaces current on each setContext and clear.
            run(key, Map.copyOf(ContextHolder.current));
        }

        @EventualConsistency(referenceNo = "#key", async = true, manageContext = true)
        public void asyncWithContext(String key) {
            run(key, Map.copyOf(ContextHolder.current));
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 30))
        public void fixedDelay(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 2, multiplier = 3))
        public void exponential(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 5, multiplier = 3, maxDelay = 60))
        public void capped(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", delay = @Delay(delay = 50, multiplier = 3))
        public void cappedAtOneDay(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", clearRecordPolicy = ClearRecordPolicyEnum.SYNC_CLEAR_RECORD, manageContext = true)
        public void syncClear(String key) {
            run(key, key);
        }

        @EventualConsistency(referenceNo = "#key", clearRecordPolicy = ClearRecordPolicyEnum.SCHEDULE_CLEAR_RECORD)
        public void scheduleClear(String key) {
            run(key, key);
        }
    }

    public static class Nested {
        @EventualConsistency(referenceNo = "#key")
        public void inner(String key) {
            // Throws on every call.
            throw new IllegalStateException("inner must only be recorded during a retry: " + key);
        }
    }

    @Data
    public static class Order {
        private String no;
        private int amount;
    }

    /** Records open, onError and close by record; open says no for keys starting with "veto". */
    public static class Listener implements RetryListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public boolean open(ConsistencyContext context) {
            events.add("open " + context.getReferenceNo());
            // Returning false vetoes the call for keys starting with "veto"; a null reference is
            // let through.
            return context.getReferenceNo() == null || !context.getReferenceNo().startsWith("veto");
        }

        @Override
        public void onError(ConsistencyContext context, Throwable throwable) {
            events.add("error " + context.getReferenceNo() + " " + throwable.getMessage());
        }

        @Override
        public void close(ConsistencyContext context, Throwable throwable) {
            events.add("close " + context.getReferenceNo() + " " + throwable.getMessage());
        }
    }

    /** The application's business context: a map per thread. */
    public static class ContextHolder implements ContextListener {
        /**
         * Static, so the one holder bean and the Calls bodies share it; setContext and clear
         * replace the map rather than change it.
         */
        public static Map<String, String> current = new ConcurrentHashMap<>();
        /**
         * Each map clear was given, in order.
         */
        public final List<Map<String, String>> cleared = new CopyOnWriteArrayList<>();

        @Override
        public Map<String, String> getContext() {
            return current;
        }

        @Override
        public void setContext(Map<String, String> context) {
            // Copies the given map, so later changes to the argument do not show in current.
            current = new ConcurrentHashMap<>(context);
        }

        @Override
        public void clear(Map<String, String> context) {
            cleared.add(context);
            current = new ConcurrentHashMap<>();
        }
    }

    @Bean
    public Calls calls() {
        return new Calls();
    }

    @Bean
    public Nested nested() {
        return new Nested();
    }

    @Bean
    @Primary
    public Listener globalListener() {
        return new Listener();
    }

    @Bean
    public Listener namedListener() {
        return new Listener();
    }

    @Bean
    public AbstractSerializerListener pipeSerializer() {
        return new AbstractSerializerListener() {
            @Override
            public String serializer(Object[] params) {
                // Joins only the first two parameters, e.g. ("k", "x") becomes "pipe:k|x".
                return "pipe:" + params[0] + "|" + params[1];
            }

            @Override
            public Object[] deserializer(String data) {
                // Strips the prefix and splits on "|": "pipe:k|x" gives ["k", "x"]; a value
                // holding "|" splits into more parts.
                return data.substring("pipe:".length()).split("\\|");
            }
        };
    }

    @Bean
    public ContextHolder contextHolder() {
        return new ContextHolder();
    }

    @Bean
    public EnvironmentColoringService coloring() {
        return new EnvironmentColoringService() {
            @Override
            public String getColoring() {
                return "blue";
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }

    /** The record written for a call whose referenceNo is key, or null. */
    public static Map<String, Object> record(JdbcTemplate jdbcTemplate, String key) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from t_executor_record where referene_no = ?", key);
        // The first row when several share the reference number.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Makes the record due and runs the scheduled retry, again each second while a cron run may hold its lock. */
    public static Map<String, Object> retry(JdbcTemplate jdbcTemplate, ScheduledTaskHolder holder, String key,
                                            Predicate<Map<String, Object>> until) throws InterruptedException {
        // Uses the database clock so the record is due by the database's own time.
        jdbcTemplate.update("update t_executor_record set next_execute_time = now() - interval 1 second where referene_no = ?", key);
        Map<String, Object> record = record(jdbcTemplate, key);
        // At most 50 checks 100 ms apart, about five seconds; the task fires at i = 0, 10, 20, 30
        // and 40, once a second.
        for (int i = 0; i < 50 && !until.test(record); i++) {
            if (i % 10 == 0) {
                runScheduledRetry(holder);
            }
            Thread.sleep(100);
            record = record(jdbcTemplate, key);
        }
        return record;
    }

    /** Runs the task that ScheduleTask registered (cron every 20 s). */
    public static void runScheduledRetry(ScheduledTaskHolder holder) {
        // Takes the first CronTask among the scheduled tasks and runs it on the calling thread;
        // orElseThrow fails the test when none is registered.
        holder.getScheduledTasks().stream().map(task -> task.getTask()).filter(task -> task instanceof CronTask)
                .findFirst().orElseThrow().getRunnable().run();
    }

    /** Points the alert at a webhook on 127.0.0.1 while send runs; returns each request's "path body". */
    public static List<String> webhookRequests(Runnable send) throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 answers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The path prefix /hook/ shows up in each recorded "path body" entry.
        System.setProperty("executor.notify.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook/");
        try {
            send.run();
        } finally {
            System.clearProperty("executor.notify.url");
            server.stop(0);
        }
        return requests;
    }
}
