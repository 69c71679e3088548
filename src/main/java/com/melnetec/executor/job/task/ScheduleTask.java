/*
 * Retries due execution records on a Spring cron schedule by calling the recorded bean method
 * again through reflection. execute takes a distributed lock, fetches up to numLines4EachFetch due
 * records for the active profiles, and passes each to doRetry, inside a new trace span when none
 * is active. doRetry fills a missing message from Mongo and registers a ConsistencyContext built
 * from the record. It then resolves the bean through getBean and the method through a shared
 * cache, deserializes the arguments, and invokes the method.
 */
package com.melnetec.executor.job.task;

import com.alibaba.fastjson.JSON;
import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ConsistencyKey;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.dal.entity.ExecutorRecordMongo;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.listener.SerializerListener;
import com.melnetec.executor.support.MethodArgumentsKeyGenerator;
import com.melnetec.executor.support.MethodCacheManager;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.melnetec.executor.util.ClassLoaderUtil;
import com.melnetec.executor.util.DateUtils;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.poizon.fusion.utils.JsonUtils;
import com.poizon.scp.framwork.cache.util.DistributeLockUtil;
import com.shizhuang.apm.client.sdk.ApmClientSdk;
import com.shizhuang.apm.client.tracing.Span;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

public class ScheduleTask implements SchedulingConfigurer {

    private static final Logger log = LoggerFactory.getLogger(ScheduleTask.class);

    @Autowired
    private ExecuteRecordMongoRepo executorRecordMongoRepo;
    @Autowired
    private ExecuteRecordMapper executorRecordMapper;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    DistributeLockUtil distributeLockUtil;

    /**
     * This key differs from the one ExecuteRecordRetryJob uses, so that job and this task do not
     * exclude each other; only runs of this task across instances do.
     */
    @Value("RETRY.EXECUTOR_V2.${spring.application.name:test}")
    private String key;

    @Value("${executor.job.retry.num.fetch:200}")
    private int numLines4EachFetch;

    private static final String DEFAULT_TRACE_ID = "00000000000000000000000000000000";

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // A six-field Spring cron expression that fires at seconds 0, 20 and 40 of every minute.
        taskRegistrar.addCronTask(() -> execute(), "0/20 * * * * ?");
    }

    private void execute() {
        // Read in finally so that only the run that acquired the lock releases it.
        boolean setSuccess = false;
        try {
            log.info("开始定时重试～～～");
            setSuccess = distributeLockUtil.tryLock(key);
            if (!setSuccess) {
                log.info("获取锁失败！可能有其他机器再重试～～～");
                return;
            }
            String profiles = AsyncExecutorApplicationContentUtil.getProfiles();
            // The active profiles are passed to the query, so the selection can depend on the
            // running environment.
            List<ExecutorRecord> list = this.executorRecordMapper.getTimeoutInitMessageRecordListV2(DateUtils.formatDateTime(new Date()), numLines4EachFetch, profiles);
            if (CollectionUtils.isEmpty(list)) {
                log.debug("getNextTimeExecuteMessageRecordList no TimeoutMessageRecord found...");
                return;
            }
            for (ExecutorRecord recordEntity : list) {
                Span newTraceSpan = null;
                try {
                    // A new trace is started only when the thread has no trace id or has
                    // DEFAULT_TRACE_ID. It is finished per record in finally, so each such retry
                    // gets its own trace.
                    if (StringUtils.isEmpty(ApmClientSdk.TRACING.getCurrentTraceId()) || DEFAULT_TRACE_ID.equals(ApmClientSdk.TRACING.getCurrentTraceId())) {
                        newTraceSpan = ApmClientSdk.TRACING.createAndStartTrace("一致性框架重试Trace");
                    }
                    doRetry(recordEntity);

                } catch (Exception e) {
                    // Logged per record so the rest of the batch still runs.
                    log.error("重试异常:{}", JSON.toJSONString(recordEntity), e);
                } finally {
                    if (null != newTraceSpan) {
                        newTraceSpan.finish();
                    }
                }
            }
        } finally {
            if (setSuccess) {
                distributeLockUtil.release(key);
            }
        }
    }

    private void doRetry(ExecutorRecord recordEntity) throws ExecutionException, IllegalAccessException, InvocationTargetException {
        // The cache is shared across runs, so a method is looked up by reflection once per
        // ConsistencyKey and reused afterwards.
        Cache<ConsistencyKey, Method> cache = MethodCacheManager.getCache();
        if (StringUtils.isEmpty(recordEntity.getMessage())) {
            ExecutorRecordMongo pinkMessageMongo = this.executorRecordMongoRepo.selectOne(recordEntity.getExecutorName() + "_" + recordEntity.getId());
            if (Objects.nonNull(pinkMessageMongo)) {
                recordEntity.setMessage(pinkMessageMongo.getMessage());
            }
        }
        //加载上下文
        buildContext(recordEntity);
        MethodArgumentsKeyGenerator keyGenerator = AsyncExecutorApplicationContentUtil.getBean(MethodArgumentsKeyGenerator.class);

        // The MethodArgumentsKeyGenerator bean derives the key from the record, so records that
        // yield the same key share one cached Method.
        ConsistencyKey cacheKey = keyGenerator.getKey(recordEntity);
        Object bean = getBean(recordEntity);
        if (Objects.isNull(bean)) {
            log.error("获取bean失败，beanName:{}", recordEntity.getExecutorBeanName());
            throw new ConsistencyException("获取bean失败！请检查是否修改过bean名称或删除了bean");
        }
        // The loader runs only on a cache miss. Exceptions it throws reach the caller wrapped in
        // ExecutionException, which doRetry declares.
        Method method = cache.get(cacheKey, () -> {
            String paramTypes = recordEntity.getParamTypes();
            Splitter splitter = Splitter.on(";");
            // paramTypes is a semicolon-separated list of class names; e.g.
            // "java.lang.String;java.lang.Long" yields two classes, in that order, for the lookup.
            List<String> paramList = splitter.splitToList(paramTypes);
            Class[] paramTypesClass = new Class[paramList.size()];
            for (int index = 0; index < paramList.size(); index++) {
                paramTypesClass[index] = ClassLoaderUtil.getClassFor(paramList.get(index));
            }
            return ReflectionUtils.findMethod(bean.getClass(), recordEntity.getMethodName(), paramTypesClass);
        });

        String message = recordEntity.getMessage();
        Object[] param = null;
        // A named SerializerListener bean decodes the message. Otherwise the message is read as a
        // JSON array with one element per argument.
        if (org.springframework.util.StringUtils.hasText(recordEntity.getSerializerListener())) {
            SerializerListener serializerListener = AsyncExecutorApplicationContentUtil.getBean(recordEntity.getSerializerListener(), SerializerListener.class);
            param = serializerListener.deserializer(message);
        } else if (StringUtils.isNotBlank(message)) {
            param = JsonUtils.deserialize(message, Object[].class);
        }
        //方法-参数类型
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> aClass = parameterTypes[i];
            // The JSON array yields generic values such as maps. Serializing each one and
            // deserializing it into the declared parameter type turns it into an instance of that
            // type.
            param[i] = JsonUtils.deserialize(JsonUtils.serialize(param[i]), aClass);
        }
        method.invoke(bean, param);
    }

    private Object getBean(ExecutorRecord recordEntity) {
        // The first lookup is by bean name. If that yields nothing, executorName is treated as a
        // class name and the bean is looked up by type.
        Object bean = AsyncExecutorApplicationContentUtil.getBean(recordEntity.getExecutorBeanName());
        if (Objects.isNull(bean)) {
            String executorName = recordEntity.getExecutorName();
            if (org.springframework.util.StringUtils.hasText(executorName)) {
                Class<?> executorClass = null;
                try {
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    executorClass = ClassUtils.forName(executorName, classLoader);
                    bean = AsyncExecutorApplicationContentUtil.getBean(executorClass);
                } catch (ClassNotFoundException e) {
                    // On a missing class the bean stays null, and doRetry then throws
                    // ConsistencyException for that record.
                    log.error("通过executorName获取BeanName 失败！", e);
                }
            }
        }
        return bean;
    }

    /**
     * Registers the record's context with ConsistencyContextHolder so that it is in place before
     * the recorded method is invoked.
     */
    private void buildContext(ExecutorRecord recordEntity) {
        ConsistencyContext context = ConsistencyContext.buildContext(recordEntity);
        ConsistencyContextHolder.register(context);
    }
}
