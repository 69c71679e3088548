/*
 * Runs an intercepted method asynchronously, with a saved record as its fallback. execute
 * registers the context on the caller's thread, calls the listeners' open, and saves the record
 * and business context. Inside an active transaction, the first attempt is deferred to the thread
 * pool until after commit; otherwise it runs at once on the calling thread. executeTran takes a
 * distributed lock keyed by the record id and invokes a clone of the invocation with a context
 * built from the captured one. On success it applies the clear-record policy; on failure it marks
 * the record EXCEPTION and schedules the next try.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.enums.ConsistencyBizLockEnum;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.poizon.scp.framwork.cache.util.DistributeLockUtil;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 异步一致性执行器
 */
public class AsyncConsistencyExecutor extends AbstractConsistencyExecutor {

    private static final Logger log = LoggerFactory.getLogger(AsyncConsistencyExecutor.class);

    /**
     * 构造函数
     *
     * @param threadPool
     */
    AsyncConsistencyExecutor(ThreadPoolExecutor threadPool) {
        super(threadPool);
    }


    /**
     * 异步执行操作
     *
     * @param invocation
     * @param retryPolicy
     * @param delayPolicy
     * @param listeners
     * @param clearRecordPolicy
     */
    @Override
    public void execute(MethodInvocation invocation, RetryPolicy retryPolicy, DelayPolicy delayPolicy, RetryListener[] listeners, ClearRecordPolicy clearRecordPolicy) {

        /* ===============================校验和参数注册======================================*/
        // 验证事务
        validTransaction(invocation);
        // 注册上下文
        retryPolicy.registerContext(invocation);

        // This is read right after registerContext, so the after-commit task below captures this
        // same object.
        ConsistencyContext context = ConsistencyContextHolder.getContext();

        // Failures in open, saveRecord or context loading are logged and wrapped in
        // ConsistencyException. Failures of the method itself are handled inside executeTran.
        try {

            // 执行监听器的open
            doOpen(listeners, context);

            // 保存记录
            long entityId = saveRecord(invocation, retryPolicy, delayPolicy);

            // This runs after saveRecord because the business-context rows use the record id just
            // written into the context.
            loadContext(retryPolicy);

            // 判断存在事务
            boolean actualTransactionActive = TransactionSynchronizationManager.isActualTransactionActive();
            // With an active transaction, the attempt waits for afterCommit, so a rolled-back
            // transaction never runs it. Without one, it runs immediately on this thread.
            if (actualTransactionActive) {

                // 事务提交后再执行
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {

                    @Override
                    public void afterCommit() {

                        // 异步线程执行任务，之后清理该线程的上下文
                        threadPool.execute(() -> {
                            try {
                                executeTran(entityId, invocation, delayPolicy, clearRecordPolicy, listeners, context);
                            } finally {
                                BusinessContextSupport.getInstance().cleanBusinessContext(entityId);
                                ConsistencyContextHolder.clear();
                            }
                        });
                    }

                });

            } else {
                // On this path the caller's own thread runs the first attempt before execute
                // returns.
                executeTran(entityId, invocation, delayPolicy, clearRecordPolicy, listeners, context);

            }


        } catch (Exception e) {
            log.error("一致性框架执行异常，异常原因:", e);
            throw new ConsistencyException("一致性框架执行异常", e);
        } finally {
            // The holder is always cleared on the calling thread, including on failure. The
            // deferred task keeps its own copy of the context and clears its pool thread itself.
            ConsistencyContextHolder.clear();
        }
    }

    /**
     * 判断当前是否存在事务
     *
     * @param invocation
     */
    private boolean validTransaction(MethodInvocation invocation) {
        boolean actualTransactionActive = TransactionSynchronizationManager.isActualTransactionActive();
        if (!actualTransactionActive) {
            return false;
        }

        return true;
    }

    /**
     * 拦截器执行开始
     *
     * @param listeners
     * @param context
     */
    private void doOpen(RetryListener[] listeners, ConsistencyContext context) {
        // 判断是否可以执行，
        boolean running = doOpenInterceptors(context, listeners);

        // A listener veto aborts before any record is saved; execute's catch then wraps this
        // exception again.
        if (!running) {
            throw new ConsistencyException("在重试之前被拦截器拦截。");
        }
    }

    /**
     * 执行事务
     *
     * @param entityId          数据实体Id
     * @param invocation        方法调用
     * @param delayPolicy       延迟策略
     * @param clearRecordPolicy 清除策略
     * @param listeners         监听器
     * @param context           上下文信息
     */
    private void executeTran(long entityId, MethodInvocation invocation, DelayPolicy delayPolicy, ClearRecordPolicy clearRecordPolicy, RetryListener[] listeners, ConsistencyContext context) {

        // This flag records whether the lock was taken, so finally releases only a lock this call
        // holds.
        boolean flag = false;
        DistributeLockUtil distributeLockUtil = AsyncExecutorApplicationContentUtil.getBean(DistributeLockUtil.class);
        // The record id is the lock key, so only one holder of this lock at a time can run an
        // attempt for the record.
        String key = String.valueOf(entityId);
        // The thread works on a context built from the captured one, and status and errors are
        // recorded on this object.
        ConsistencyContext threadContext = ConsistencyContext.buildContext(context);
        try {

            if (Objects.isNull(distributeLockUtil)) {
                throw new ConsistencyException("获取bean【distributeLockUtil】失败");
            }

            // 尝试加锁，加不上锁则直接返回。
            flag = distributeLockUtil.tryLockForBizNoWaitTime(ConsistencyBizLockEnum.LOCK, key);
            // If the lock cannot be taken at once, the attempt is skipped and the record is left
            // as saved.
            if (!flag) {

                log.error("未知原因导致第一次执行无法获取key，entityId：{}", entityId);
                return;
            }

            // 设置当前线程的上下文
            ConsistencyContextHolder.register(threadContext);

            // 加载上下文
            BusinessContextSupport.getInstance().setBusinessContext(threadContext.getRecordId());

            log.info("第一次异步执行开始，beanName：{}", context.getExecutorBeanName());
            // 执行调用。
            ((ProxyMethodInvocation) invocation).invocableClone().proceed();

            // This line is reached only if proceed returned normally. The status is set in memory
            // only, and the clear-record policy decides what happens to the row.
            threadContext.setStatus(ExecutorRecordStatus.DONE);

            // 按清除策略处理记录
            
            clearRecordPolicy.processRecord(threadContext.getRecordId());

            log.info("第一次异步执行，执行结果：{}", threadContext.getStatus());
        } catch (Throwable th) {
            // Any Throwable, including one from the clear policy after DONE was set, marks the
            // context EXCEPTION. updateRecord then persists it with the next run time, and the
            // listeners get onError.
            log.warn("第一次异步执行失败！", th);
            // 注册异常
            registerThrowable(ExecutorRecordStatus.EXCEPTION, th, threadContext);
            // 更新数据库记录。
            updateRecord(delayPolicy, threadContext);
            // 拦截器的异常
            doOnErrorInterceptors(threadContext, th, listeners);

        } finally {
            // 解锁
            if (flag) {
                // The lock is released only when this call acquired it.
                distributeLockUtil.releaseLockForBiz(ConsistencyBizLockEnum.LOCK, key);
            }
        }
    }


}
