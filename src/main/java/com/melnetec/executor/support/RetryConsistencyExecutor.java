/*
 * Performs one retry of a stored execution record. The context comes from
 * ConsistencyContextHolder. A non-blocking distributed lock keyed by the record id keeps the same
 * record from being retried concurrently. Open-listeners may veto. The retry count is then raised,
 * and the retry policy must still allow the attempt. After that, a clone of the proxied invocation
 * runs, and on success the clear-record policy handles the record. On failure, the exception is
 * registered, error listeners are told, and the record becomes FAILED once the count reaches the
 * maximum. The finally block always clears business context and the holder and releases any lock
 * taken.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.enums.ConsistencyBizLockEnum;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.google.common.base.Stopwatch;
import com.poizon.scp.framwork.cache.util.DistributeLockUtil;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;

public class RetryConsistencyExecutor extends AbstractConsistencyExecutor {

    private static final Logger log = LoggerFactory.getLogger(RetryConsistencyExecutor.class);

    RetryConsistencyExecutor(ThreadPoolExecutor threadPool) {
        super(threadPool);
    }

    @Override
    public void execute(MethodInvocation invocation, RetryPolicy retryPolicy, DelayPolicy delayPolicy,
                        RetryListener[] listeners,ClearRecordPolicy clearRecordPolicy) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The holder must already contain a context, since getRecordId is read on it before the
        // try block.
        ConsistencyContext context = ConsistencyContextHolder.getContext();

        // 业务锁
        DistributeLockUtil distributeLockUtil =
                AsyncExecutorApplicationContentUtil.getBean(DistributeLockUtil.class);
        // Tracks whether this call acquired the lock, so the finally block releases only a lock it
        // actually holds.
        boolean flag = false;
        // 锁id
        String key = String.valueOf(context.getRecordId());
        Throwable lastException = null;

        try {
            // 根据唯一id加锁。原则：不允许同时重试同一条执行记录
            flag = tryLock(context, distributeLockUtil, key);
            // Returning inside try still runs finally, which clears business and holder context
            // but skips the release because flag is false.
            if (!flag) { return; }
            // 执行拦截器
            if (!beforeExecutorInterceptor(delayPolicy, listeners, context)) {
                log.info("在重试前进行拦截，id：{}", key);
                return;
            }
            // 构建上下文
            buildContext(retryPolicy, context);
            // 记录重试次数
            context.setRetryCounts(context.getRetryCounts() + 1);
            // 判断重试策略是否允许重试
            if (executingInterceptor(retryPolicy, context)) return;
            // 执行invocation#proceed，即执行方法的过程，业务方控制。
            log.info("第{}次重试执行开始，beanName：{},method:{}", context.getRetryCounts(), context.getExecutorBeanName(),
                    context.getMethodName());
            ((ProxyMethodInvocation) invocation).invocableClone().proceed();
            // Runs only after proceed returns normally. An exception thrown here is caught below
            // and handled like a failed attempt.
            clearRecordPolicy.processRecord(context.getRecordId());
            // 执行成功，修改执行记录表的状态。
            log.info("第{}次重试执行，执行结果：{}", context.getRetryCounts(), ExecutorRecordStatus.DONE);
        } catch (Throwable e) {
            // doThrowable sets the status to EXCEPTION first; doFail relies on that status to
            // decide whether retries are exhausted.
            lastException = doThrowable(listeners, context, e);
            // 方法执行失败，根据重试策略是否进行下一次重试或直接结束流程
            doFail(delayPolicy, listeners, context, lastException);
        } finally {
            // 释放锁
            BusinessContextSupport.getInstance().cleanBusinessContext(context.getRecordId());
            // The holder is cleared before the lock is released, so this thread's context is gone
            // before another worker can lock the same record.
            ConsistencyContextHolder.clear();
            releaseLock(distributeLockUtil, flag, key);
            // 耗时监控
            log.info("重试执行时间:{}", stopwatch.toString());
        }

    }


    /**
     * Business context is initialised only when the policy manages it, mirroring the load done
     * when the record was first stored.
     */
    private void buildContext(RetryPolicy retryPolicy, ConsistencyContext context) {
        if(retryPolicy.isManageContext()){
            // 初始化业务传递上下文
            BusinessContextSupport.getInstance().setBusinessContext(context.getRecordId());
        }
    }

    /**
     * Marks FAILED only when the count has reached the maximum and the status is EXCEPTION.
     * Example: with max 3, a failing third attempt gives 3 >= 3, so close-listeners run and the
     * status becomes FAILED. A failing second attempt gives 2 < 3, so the record is only updated
     * through the delay policy. Any exception here is logged and swallowed, so execute never
     * propagates a failure.
     */
    private void doFail(DelayPolicy delayPolicy, RetryListener[] listeners, ConsistencyContext context,
                        Throwable lastException) {
        try {
            // 超过重试次数，表示结束重试
            if (context.getRetryCounts() >= context.getMaxRetryTimes()
                    && Objects.equals(context.getStatus(), ExecutorRecordStatus.EXCEPTION)) {
                log.error("重试结束，发生异常:", lastException);
                doCloseInterceptors(context, lastException, listeners);
                context.setStatus(ExecutorRecordStatus.FAILED);
            }
            updateRecord(delayPolicy, context);
        } catch (Exception e) {
            log.error("一致性框架执行失败,失败原因：", e);
        }

    }

    /**
     * Does nothing when tryLock failed, which avoids releasing a lock held by another worker.
     */
    private void releaseLock(DistributeLockUtil distributeLockUtil, boolean flag, String key) {
        if (flag) {
            log.info("重试执行释放锁，id：{}", key);
            distributeLockUtil.releaseLockForBiz(ConsistencyBizLockEnum.LOCK, key);
        }
    }

    /**
     * Logs the attempt number, records the throwable with EXCEPTION status, and notifies error
     * listeners, in that order.
     */
    private Throwable doThrowable(RetryListener[] listeners, ConsistencyContext context, Throwable e) {
        log.warn("第{}次重试执行异常，异常信息：", context.getRetryCounts(), e);
        registerThrowable(ExecutorRecordStatus.EXCEPTION, e, context);
        doOnErrorInterceptors(context, e, listeners);
        return e;
    }

    /**
     * Returns true when the policy refuses, telling the caller to stop. In that case the record is
     * not updated.
     */
    private boolean executingInterceptor(RetryPolicy retryPolicy, ConsistencyContext context) {
        if (!retryPolicy.canRetry(context)) {
            log.warn("不允许执行重试！context:{}", context);
            return true;
        }
        return false;
    }

    /**
     * When any open-listener vetoes, the record is still updated through the delay policy before
     * false is returned.
     */
    private boolean beforeExecutorInterceptor(DelayPolicy delayPolicy, RetryListener[] listeners,
                                              ConsistencyContext context) {
        boolean running = doOpenInterceptors(context, listeners);
        if (!running) {
            updateRecord(delayPolicy, context);
        }
        return running;
    }

    /**
     * Never waits for the lock. It returns false when the lock bean is missing, the lock is
     * already held, or the thread is interrupted; on interrupt, the thread's interrupt flag is
     * restored.
     */
    private boolean tryLock(ConsistencyContext context, DistributeLockUtil distributeLockUtil, String key) {
        boolean flag = false;
        try {
            if (Objects.nonNull(distributeLockUtil)) {
                flag = distributeLockUtil.tryLockForBizNoWaitTime(ConsistencyBizLockEnum.LOCK, key);
                if (!flag) {
                    log.error("重试获取锁异常。可能由于第一次记录还没执行完，entityId：{}", context.getRecordId());
                }
            } else {
                log.error("获取bean:{}异常！", DistributeLockUtil.class.getName());
            }
        } catch (InterruptedException e) {
            log.error("获取锁异常！");
            Thread.currentThread().interrupt();
        }
        return flag;
    }
}
