/*
 * A Spring lifecycle bean that schedules ExecuteRecordRetry at a fixed rate once its dependencies
 * are injected. It shuts the pool down when the context closes.
 */
package com.melnetec.executor.job;

import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.util.AsyncExecutorThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;

public class ExecuteRecordRetryJob implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ExecuteRecordRetryJob.class);

    @Autowired
    private ExecuteRecordMongoRepo executorRecordMongoRepo;
    @Autowired
    private ExecuteRecordMapper executorRecordMapper;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Resolves to e.g. "RETRY.EXECUTOR.+test". It differs from the clear job's key, so clearing
     * and retrying can run at the same time, while retries on instances of one application exclude
     * each other.
     */
    @Value("RETRY.EXECUTOR.+${spring.application.name:test}")
    private String applicationNameRedisLockKey;

    @Value("${executor.job.retry.initial.delay:10}")
    private int initialDelay;
    @Value("${executor.job.retry.delay:10}")
    private int delay;
    @Value("${executor.job.retry.threadpool.size:1}")
    private int corePoolSize;

    /**
     * This is the same property that ScheduleTask reads, so both retry paths fetch batches of the
     * same size.
     */
    @Value("${executor.job.retry.num.fetch:200}")
    private int numLines4EachFetch;

    private ScheduledExecutorService threadPool;

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("ExecuteRecordRetryJob: applicationNameRedisLockKey:[{}], initialDelay:[{}], delay:[{}], corePoolSize: [{}], numLines4EachFetch[{}]", applicationNameRedisLockKey, initialDelay, delay, corePoolSize, numLines4EachFetch);
        // Threads here come from AsyncExecutorThreadFactory, whereas the clear job uses the
        // default factory.
        threadPool = Executors.newScheduledThreadPool(corePoolSize, new AsyncExecutorThreadFactory());
        // initialDelay and delay are in seconds, and both default to 10.
        threadPool.scheduleAtFixedRate(new ExecuteRecordRetry(executorRecordMongoRepo, executorRecordMapper, stringRedisTemplate, applicationNameRedisLockKey,numLines4EachFetch), initialDelay, delay, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() throws Exception {
        log.info("ExecutorRecordRetryJob.destroy");
        // A run already in progress is allowed to finish.
        threadPool.shutdown();
    }

}
