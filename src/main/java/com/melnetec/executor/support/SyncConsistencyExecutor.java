/*
 * Performs the first, synchronous run of a consistency call. The retry policy registers a context
 * in ConsistencyContextHolder, and open-listeners must approve or a ConsistencyException is
 * thrown. The record is saved and the context loaded before a clone of the proxied invocation
 * runs. On success, the status becomes DONE and the clear-record policy runs. On failure, the
 * exception is recorded, error listeners are told, and the record is updated through the delay
 * policy, without rethrowing to the caller.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;

import java.util.concurrent.ThreadPoolExecutor;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;

/**
 * 同步执行器
 **/
public class SyncConsistencyExecutor extends AbstractConsistencyExecutor {

    private static final Logger log = LoggerFactory.getLogger(SyncConsistencyExecutor.class);

    SyncConsistencyExecutor(ThreadPoolExecutor threadPool) {
        super(threadPool);
    }

    @Override
    public void execute(MethodInvocation invocation, RetryPolicy retryPolicy,
                        DelayPolicy delayPolicy, RetryListener[] listeners,ClearRecordPolicy clearRecordPolicy) {
        // 通过重试策略组装上下文
        retryPolicy.registerContext(invocation);
        // 执行上下文执行前的拦截器
        ConsistencyContext context = ConsistencyContextHolder.getContext();
        // A veto throws before saveRecord, so a vetoed call leaves no execution record.
        boolean running = doOpenInterceptors(context, listeners);
        if (!running) {
            throw new ConsistencyException("在重试之前被拦截器拦截。");
        }
        // 保存执行记录
        saveRecord(invocation, retryPolicy, delayPolicy);
        // 设置拦截器的上下文
        loadContext(retryPolicy);
        try {
            // 执行invocation#proceed，即执行方法的过程，业务方控制。
            log.info("第一次同步执行开始，beanName：{}", context.getExecutorBeanName());
            ((ProxyMethodInvocation) invocation).invocableClone().proceed();
            // 执行成功，修改执行记录表的状态。
            // Status is set to DONE before the clear policy runs, so the policy sees a finished
            // record.
            context.setStatus(ExecutorRecordStatus.DONE);
            // An exception thrown by the clear policy lands in the catch block and is treated like
            // a method failure.
            clearRecordPolicy.processRecord(context.getRecordId());
        } catch (Throwable e) {
            // 方法执行失败，根据重试策略是否进行下一次重试或直接结束流程
            registerThrowable(ExecutorRecordStatus.EXCEPTION, e, context);
            doOnErrorInterceptors(context, e, listeners);
            // The throwable is not rethrown, so the caller returns normally and the failure
            // survives only in the updated record.
            updateRecord(delayPolicy, context);
        } finally {
            // Logs DONE on success, or whatever status registerThrowable set on failure.
            log.info("第一次同步执行，执行结果：{}", context.getStatus());
            //释放资源，防止其他技术问题引起的资源泄漏
            ConsistencyContextHolder.clear();
        }
    }

}
