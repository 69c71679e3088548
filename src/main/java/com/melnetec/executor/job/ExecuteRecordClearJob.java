/*
 * A Spring lifecycle bean that starts the record-clearing task. After injection it builds an
 * ExecuteRecordClear from its injected mappers, Redis template and settings, and schedules it at a
 * fixed rate on its own thread pool. When the context shuts down, it stops the pool.
 */
package com.melnetec.executor.job;

import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;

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

public class ExecuteRecordClearJob implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ExecuteRecordClearJob.class);

    @Autowired
    private ExecuteRecordMongoRepo executorRecordMongoRepo;
    @Autowired
    private ExecuteRecordMapper executorRecordMapper;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    BusinessContextRecordMapper businessContextRecordMapper;

    /**
     * A literal prefix followed by the application name, e.g. "CLEAR.EXECUTOR.+test" when
     * spring.application.name is unset. Instances of the same application share this key and so
     * take turns.
     */
    @Value("CLEAR.EXECUTOR.+${spring.application.name:test}")
    private String applicationNameRedisLockKey;

    @Value("${executor.job.clear.initial.delay:10}")
    private int initialDelay;
    @Value("${executor.job.clear.delay:10}")
    private int delay;
    @Value("${executor.job.clear.threadpool.size:1}")
    private int corePoolSize;

    /**
     * The upper bound on records removed per run. With the defaults, that is at most 200 records
     * every 10 seconds.
     */
    @Value("${executor.job.clear.num.fetch:200}")
    private int numLines4EachFetch;

    /**
     * 以多少天前为基准，过滤调已完成的执行成功的执行记录
     */
    @Value("${executor.job.clear.previousDay:10}")
    private int previousDay;

    private ScheduledExecutorService threadPool;

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("ExecuteRecordClearJob: applicationNameRedisLockKey:[{}], initialDelay:[{}], delay:[{}], corePoolSize: [{}], numLines4EachFetch[{}],previousDay[{}]", applicationNameRedisLockKey, initialDelay, delay, corePoolSize, numLines4EachFetch, previousDay);
        threadPool = Executors.newScheduledThreadPool(corePoolSize);
        // Both delays are in seconds. A run that outlasts delay pushes the next run back rather
        // than overlapping it.
        threadPool.scheduleAtFixedRate(new ExecuteRecordClear(executorRecordMongoRepo, executorRecordMapper, stringRedisTemplate, businessContextRecordMapper, applicationNameRedisLockKey,numLines4EachFetch,previousDay), initialDelay, delay, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() throws Exception {
        log.info("ExecutorRecordClearJob.destroy");
        // shutdown lets a run already in progress finish but starts no new ones.
        threadPool.shutdown();
    }

}
