/*
 * Declares the beans of the executor component: the retry and clear jobs, record mappers and
 * repository, the application-context utility, the failure notifier, the argument key generator,
 * the schedule task and two record-clearing policies. Each bean is created with a no-argument
 * constructor, so any wiring between them happens inside those classes. The retry job is the only
 * bean here behind a condition; every other bean is registered whenever this configuration is
 * processed.
 */
package com.melnetec.executor.config;

import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.BusinessContextRecordMapperImpl;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMapperImpl;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.job.ExecuteRecordClearJob;
import com.melnetec.executor.job.ExecuteRecordRetryJob;
import com.melnetec.executor.job.task.ScheduleTask;
import com.melnetec.executor.notify.RetryFailNotify;
import com.melnetec.executor.policy.ScheduleClearRecordPolicy;
import com.melnetec.executor.policy.SyncClearRecordPolicy;
import com.melnetec.executor.support.MethodArgumentsKeyGenerator;
import com.melnetec.executor.support.SimpleKeyGenerator;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * 配置：组件管理bean配置
 * 
 */
@Configuration
public class ConsistencyConfig {

    /**
     * Registered only when RetryJobCondition matches, i.e. when async.retry.job is missing or
     * resolves to true; setting it to false leaves retries unscheduled while the clear job below
     * still loads.
     */
    @Conditional(RetryJobCondition.class)
    @Bean
    public ExecuteRecordRetryJob buildRetryJob() {
        return new ExecuteRecordRetryJob();
    }

    @Bean
    public ExecuteRecordClearJob buildClearJob() {
        return new ExecuteRecordClearJob();
    }

    @Bean
    public ExecuteRecordMapper executorRecordMapper() {
        return new ExecuteRecordMapperImpl();
    }

    @Bean
    public ExecuteRecordMongoRepo recordMongoRepo() {
        return new ExecuteRecordMongoRepo();
    }

    @Bean
    public AsyncExecutorApplicationContentUtil asyncExecutorApplicationContentUtil() {
        return new AsyncExecutorApplicationContentUtil();
    }

    @Bean
    public RetryFailNotify buildRetryFailNotify() {
        return new RetryFailNotify();
    }

    /**
     * Exposed under the MethodArgumentsKeyGenerator type, so injection points ask for the
     * interface and receive SimpleKeyGenerator.
     */
    @Bean
    public MethodArgumentsKeyGenerator keyGenerator() {
        return new SimpleKeyGenerator();
    }

    @Bean
    public BusinessContextRecordMapper businessContextRecordMapper() {
        return new BusinessContextRecordMapperImpl();
    }

    @Bean
    public ScheduleTask buildScheduleTask() {
        return new ScheduleTask();
    }

    /**
     * The explicit bean names let the two clearing policies be fetched by name; renaming either
     * breaks lookups that use these strings.
     */
    @Bean(name = "scheduleClearRecordPolicy")
    public ScheduleClearRecordPolicy buildScheduleClearRecordPolicy() {
        return new ScheduleClearRecordPolicy();
    }

    @Bean(name = "syncClearRecordPolicy")
    public SyncClearRecordPolicy buildSyncClearRecordPolicy() {
        return new SyncClearRecordPolicy();
    }
}
