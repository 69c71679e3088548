/*
 * Routes an intercepted method call to an executor and hands it the configured retry, delay,
 * listener and clear-record settings. execute derives a status from the retry policy's async flag
 * and the invocation. doExecute then asks the ConsistencyExecutorManager singleton for the
 * executor matching that status and for the clear-record handler matching the configured enum, and
 * passes everything to that executor. All settings live in fields filled through setters, and
 * retryPolicy has no default, so it must be set before execute is first called.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.enums.ClearRecordPolicyEnum;
import com.melnetec.executor.enums.OperationStatusEnum;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.FixedDelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;

import java.util.Arrays;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一致性框架模板
 */
public class ConsistencyTemplate implements ConsistencyOperations {

    private static final Logger log = LoggerFactory.getLogger(ConsistencyTemplate.class);


    /**
     * 延迟策略
     */
    private volatile DelayPolicy delayPolicy = new FixedDelayPolicy();

    /**
     * 重试策略
     */
    private volatile RetryPolicy retryPolicy;

    /**
     * Starts as an empty array so executors receive a non-null listener array even when
     * setListeners is never called.
     */
    private volatile RetryListener[] listeners = new RetryListener[0];

    /**
     * 重试key生成器
     */
    private MethodArgumentsKeyGenerator keyGenerator;

    /**
     * 清理策略
     */
    private ClearRecordPolicyEnum clearRecordPolicy;


    /**
     * 设置延迟重试策略
     */
    public void setDelayPolicy(DelayPolicy delayPolicy) {
        this.delayPolicy = delayPolicy;
    }

    /**
     * 设置重试策略
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }



    public void setListeners(RetryListener[] listeners) {
        // Copies the caller's array into a new array of the same length, so later writes to the
        // caller's array do not change the listeners used here; a null argument throws
        // NullPointerException.
        this.listeners = Arrays.asList(listeners).toArray(new RetryListener[listeners.length]);
    }

    public MethodArgumentsKeyGenerator getKeyGenerator(){
        return keyGenerator;
    }

    public void setKeyGenerator(MethodArgumentsKeyGenerator keyGenerator){
        this.keyGenerator = keyGenerator;
    }

    /**
     * 执行一致性任务
     */
    @Override
    public void execute(MethodInvocation invocation) {
        // The status decides which executor runs, for example the synchronous first run or a
        // retry; a null retryPolicy fails here with NullPointerException.
        OperationStatusEnum status = OperationStatusEnum.getStatus(retryPolicy.isAsync(), invocation);
        doExecute(invocation,status);
    }


    /**
     * 执行一致性代理方法
     */
    private void doExecute(MethodInvocation invocation, OperationStatusEnum status) {
        ConsistencyExecutor consistencyExecutor = ConsistencyExecutorManager.getInstance().getConsistencyExecutor(status);
        // 获取数据清理处理类
        ClearRecordPolicy clearPolicy =
                ConsistencyExecutorManager.getInstance().getClearRecordPolicy(clearRecordPolicy);
        // The manager must return a non-null handler for the configured enum, including when
        // clearRecordPolicy was never set, or getClass throws here.
        log.info("当前数据清理策略：{}",clearPolicy.getClass());
        consistencyExecutor.execute(invocation,retryPolicy,delayPolicy,listeners,clearPolicy);
    }

    public ClearRecordPolicyEnum getClearRecordPolicy() {
        return clearRecordPolicy;
    }

    public void setClearRecordPolicy(final ClearRecordPolicyEnum clearRecordPolicy) {
        this.clearRecordPolicy = clearRecordPolicy;
    }
}
