/*
 * Shared base for the consistency executors: it runs listener callbacks, saves an execution record
 * for an intercepted method call, and updates that record after a failed attempt. saveRecord reads
 * the context from ConsistencyContextHolder, so a subclass must register one first. It serializes
 * the call arguments, builds and inserts an ExecutorRecord, and writes the new id back into the
 * context. Messages over the length limit are handed to the shared pool for a Mongo write.
 * updateRecord later uses the record id from the context to set the status, retry count, error
 * text and next execution time.
 */
package com.melnetec.executor.support;

import com.alibaba.fastjson.JSON;
import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.context.GloablePropertiesManager;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.dal.entity.ExecutorRecordMongo;
import com.melnetec.executor.enums.ConsistencyConstant;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.enums.FrameworkVersionEnum;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.listener.SerializerListener;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.poizon.fusion.utils.JsonUtils;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Setter;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 一致性框架执行器
 *
 */
@Setter
public abstract class AbstractConsistencyExecutor implements ConsistencyExecutor {


    private static final Logger log = LoggerFactory.getLogger(AbstractConsistencyExecutor.class);
    /**
     * 线程池
     */
    protected ThreadPoolExecutor threadPool;

    /**
     * 构造函数
     *
     * @param threadPool
     */
    AbstractConsistencyExecutor(ThreadPoolExecutor threadPool) {
        // The pool is shared by subclasses for deferred work and by asyncSaveBigMessageToMongo.
        this.threadPool = threadPool;
    }

    /**
     * 拦截器执行方法doOpen
     *
     * @param context
     * @param listeners
     */
    protected boolean doOpenInterceptors(ConsistencyContext context, RetryListener[] listeners) {

        // Starting at true means an empty listener array lets execution proceed.
        boolean result = true;

        // Listeners run from last to first: for [A, B, C], C.open is called first.
        for (int i = listeners.length; i-- > 0; ) {

            // The && short-circuits, so once one open returns false the remaining listeners are
            // not opened and the result stays false; for [A, B, C], if B returns false, A.open is
            // never called.
            result = result && listeners[i].open(context);
        }

        return result;
    }

    /**
     * 拦截器执行方法onError
     *
     * @param context
     * @param throwable
     * @param listeners
     */
    protected void doOnErrorInterceptors(ConsistencyContext context,
                                         Throwable throwable, RetryListener[] listeners) {

        // This uses the same last-to-first order as open. Every listener is called unless one
        // throws, which stops the loop and propagates.
        for (int i = listeners.length; i-- > 0; ) {

            listeners[i].onError(context, throwable);
        }
    }

    /**
     * 拦截器执行方法close
     *
     * @param context
     * @param lastException
     * @param listeners
     */
    protected void doCloseInterceptors(ConsistencyContext context,
                                       Throwable lastException, RetryListener[] listeners) {

        // Listeners are closed last to first, matching the order used for open and onError.
        for (int i = listeners.length; i-- > 0; ) {
            listeners[i].close(context, lastException);
        }
    }

    /**
     * 执行失败时注册失败异常
     *
     * @param state
     * @param e
     * @param context
     */
    protected void registerThrowable(ExecutorRecordStatus state, Throwable e, ConsistencyContext context) {
        // Only the in-memory context changes here; updateRecord is what writes the status to the
        // database.
        context.setStatus(state);
        context.setLastThrowable(e);
    }


    /**
     * 加载业务的上下文
     *
     * @param retryPolicy
     */
    protected void loadContext(RetryPolicy retryPolicy) {
        // Business context is captured only when the retry policy manages it. Its rows are keyed
        // by the record id in the context, so this must run after saveRecord has set that id.
        if (retryPolicy.isManageContext()) {

            BusinessContextSupport support = BusinessContextSupport.getInstance();
            support.loadBusinessContext();
        }
    }

    /**
     * 保存记录
     *
     * @param invocation
     * @param retryPolicy
     * @param delayPolicy
     */
    protected long saveRecord(MethodInvocation invocation, RetryPolicy retryPolicy, DelayPolicy delayPolicy) {


        // Beans are fetched from the application context on each call; the executors themselves
        // are created with new in ConsistencyExecutorManager, not by the container.
        ExecuteRecordMapper executorRecordMapper = AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMapper.class);
        ExecuteRecordMongoRepo executorRecordMongoRepo = AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMongoRepo.class);


        ConsistencyContext context = ConsistencyContextHolder.getContext();

        // Without a registered context, nothing is inserted and a ConsistencyException is raised.
        if (Objects.isNull(context)) {
            throw new ConsistencyException("没有可用的上下文。");
        }

        //  构建消息内容
        String message = generatorMessage(invocation, retryPolicy);

        // 构建实体

        ExecutorRecord entity = buildEntity(retryPolicy, delayPolicy, context, message);

        // 保存实体

        executorRecordMapper.insertV2(entity);

        // 提取id
        Long entityId = entity.getId();

        // The id goes into the context so that loadContext and updateRecord, which read it from
        // there, refer to this row.
        context.setRecordId(entityId);

        // Messages over MAX_MESSAGE_LENGTH (4000) characters are stored with an empty message column and go to Mongo
        // instead. For example, a 4001-character message is saved in Mongo under the key
        // executorName_id. A Mongo write failure is only logged, so the record then has no stored
        // message.
        if (message.length() > ConsistencyConstant.MAX_MESSAGE_LENGTH) {

            asyncSaveBigMessageToMongo(executorRecordMongoRepo, entity, message, entityId);
        }

        return entityId;
    }


    /**
     * 构建实体信息
     *
     * @param retryPolicy
     * @param delayPolicy
     * @param context
     * @param message
     * @return
     */
    protected ExecutorRecord buildEntity(RetryPolicy retryPolicy, DelayPolicy delayPolicy, ConsistencyContext context, String message) {
        // The new row starts in INIT with the context's retry counters. Its request class and
        // throwable message are empty strings.
        ExecutorRecord entity = new ExecutorRecord();

        entity.setExecutorBeanName(context.getExecutorBeanName());
        entity.setExecutorName(context.getExecutorName());
        entity.setMethodName(context.getMethodName());
        entity.setFrameworkVersion(FrameworkVersionEnum.NEW.getVersion());

        entity.setReferenceNo(context.getReferenceNo());


        // 当前重试的次数
        entity.setRetryTimes(context.getRetryCounts());
        // 当前状态。
        entity.setStatus(ExecutorRecordStatus.INIT.name());

        entity.setParamTypes(context.getParamTypes());

        // The first execution time is the delay policy's value plus 10 seconds. If nextTime()
        // returns 30, the record becomes due 40 seconds from now.
        Long nextExecuteSeconds = delayPolicy.nextTime() + 10;

        // 10秒的开销时间 ？
        entity.setNextExecuteTime(DateUtils.addSeconds(new Date(), nextExecuteSeconds.intValue()));

        entity.setActiveProfiles(context.getActiveProfiles());

        entity.setRequestClazz("");

        entity.setLabel(retryPolicy.getLabel());
        entity.setLastThrowableMsg("");

        entity.setApplicationName(GloablePropertiesManager.getApplicationName());

        entity.setMaxRetryTimes(context.getMaxRetryTimes());

        entity.setSerializerListener(context.getSerializerListener());

        // This threshold must match the check in saveRecord. Otherwise a message could end up
        // in both stores or in neither.
        entity.setMessage(message.length() <= ConsistencyConstant.MAX_MESSAGE_LENGTH ? message : "");

        entity.setManageContext(retryPolicy.isManageContext());
        return entity;
    }


    /**
     * 异步保存大消息到Mongo
     *
     * @param executorRecordMongoRepo
     * @param entity
     * @param message
     * @param entityId
     */
    protected void asyncSaveBigMessageToMongo(ExecuteRecordMongoRepo executorRecordMongoRepo, ExecutorRecord entity, String message, Long entityId) {
        // The write is queued on the shared pool, so saveRecord returns without waiting. The key
        // executorName_id ties the document to the row inserted just before.
        threadPool.execute(() -> {
            try {

                ExecutorRecordMongo executorRecordMongo = new ExecutorRecordMongo();
                executorRecordMongo.setKey(entity.getExecutorName() + "_" + entityId);
                executorRecordMongo.setMessage(message);
                executorRecordMongo.setExecutorName(entity.getExecutorName());
                executorRecordMongo.setCreateTime(new Date());
                executorRecordMongoRepo.insert(executorRecordMongo);
            } catch (Exception e) {
                // Exceptions are only logged, together with the full message, so a failed write
                // never reaches the caller.
                log.error("save mongo error, entityId:{},message:{}", entityId, message, e);
            }
        });
    }


    /**
     * 构建参数信息
     *
     * @param invocation
     * @param retryPolicy
     * @return
     */
    protected String generatorMessage(MethodInvocation invocation, RetryPolicy retryPolicy) {

        String message;
        // A non-blank serializerListener name on the policy selects the SerializerListener bean
        // with that name. Otherwise the argument array is serialized to JSON.
        if (StringUtils.isNotBlank(retryPolicy.getSerializerListener())) {
            SerializerListener serializerListener = AsyncExecutorApplicationContentUtil.getBean(retryPolicy.getSerializerListener(), SerializerListener.class);
            message = serializerListener.serializer(invocation.getArguments());
        } else {
            message = JsonUtils.serialize(invocation.getArguments());
        }
        return message;
    }







    /**
     * 更新数据库一些字段
     *
     * @param delayPolicy
     * @param context
     */
    protected void updateRecord(DelayPolicy delayPolicy, ConsistencyContext context) {
        log.info("delayPolicy：【{}】,context:【{}】", JSON.toJSONString(delayPolicy), JSON.toJSONString(context));
        ExecuteRecordMapper executorRecordMapper = AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMapper.class);
        ExecutorRecord e = new ExecutorRecord();
        // The update targets the row whose id saveRecord stored in the context.
        e.setId(context.getRecordId());

        // With no delay policy, the next attempt is scheduled 10 seconds from now. Unlike
        // buildEntity, no extra 10 seconds is added to a policy's value.
        Long nextExecuteSeconds = 10L;
        if (Objects.nonNull(delayPolicy)) {
           nextExecuteSeconds = delayPolicy.nextTime();
        }

        // For example, a policy returning 30 schedules the next attempt 30 seconds from now.
        e.setNextExecuteTime(DateUtils.addSeconds(new Date(), nextExecuteSeconds.intValue()));

        e.setLastThrowableMsg(context.getErrorMessage());

        // getStatus() must be non-null here. The caller in this document sets it first through
        // registerThrowable.
        e.setStatus(context.getStatus().name());
        e.setRetryTimes(context.getRetryCounts());
        assert executorRecordMapper != null;
        int count = executorRecordMapper.updateStatus(e);

        // A count of zero is only logged; nothing is thrown, so the caller's error handling
        // carries on.
        if (count <= 0) {
            log.warn("id:" + context.getRecordId() + "一致性框架执行完成， 不允许再修改状态!");

        }

    }


}
