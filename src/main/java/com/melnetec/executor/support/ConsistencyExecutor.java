package com.melnetec.executor.support;

import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;

import org.aopalliance.intercept.MethodInvocation;

/**
 *
 * 一致性框架执行器
 *
 */
public interface ConsistencyExecutor {

    /**
     * 根据方法调用、重试策略、延迟策略、监听器和清除策略执行操作。
     *
     * @param invocation       方法调用
     * @param retryPolicy      重试策略
     * @param delayPolicy      延迟策略
     * @param listeners        监听器
     * @param clearRecordPolicy 清除策略
     */
    void execute(MethodInvocation invocation, RetryPolicy retryPolicy, DelayPolicy delayPolicy, RetryListener[] listeners, ClearRecordPolicy clearRecordPolicy);

}
