/*
 * Chooses how an intercepted call runs: when the context from ConsistencyContextHolder has retry
 * flag 1, the call is NESTED if its method name or declaring class differs from the context's,
 * otherwise RETRY; without such a context the async flag picks ASYNC or SYNC.
 */
package com.melnetec.executor.enums;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;

import java.util.Objects;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;

public enum OperationStatusEnum {
    /**
     *同步\异步\重试\嵌套
     * */
    SYNC,ASYNC,RETRY,NESTED;

    /**
     * 通过上下文信息和执行入参判断当前执行的状态,以确认同步\异步动作执行入口
     * @param async 是否为异步
     * @param invocation 当前的方法入参
     * @return 同步\异步\嵌套\重试
     */
    public static OperationStatusEnum getStatus(boolean async, MethodInvocation invocation){
        ConsistencyContext context = ConsistencyContextHolder.getContext();
        // The retry check comes first, so an async method running inside a retry still reports
        // RETRY or NESTED, never ASYNC.
        if(Objects.nonNull(context) && Objects.equals(context.getRetryFlag(),1)){
            OperationStatusEnum operationStatusEnum = judgeNested(invocation, context);
            if(operationStatusEnum!=null){return operationStatusEnum;}
            return RETRY;
        }
        if(async){
            return ASYNC;
        }
        return SYNC;
    }

    /**
     * Returns null only when both name and declaring class match; a method with the same name in
     * another class is still NESTED.
     */
    private static OperationStatusEnum judgeNested(MethodInvocation invocation, ConsistencyContext context) {
        String methodName = context.getMethodName();
        String proxyMethodName = invocation.getMethod().getName();
        if(!StringUtils.equals(methodName,proxyMethodName)){
            return NESTED;
        }

        String proxyClassName = invocation.getMethod().getDeclaringClass().getName();
        String executorName = context.getExecutorName();
        if(!StringUtils.equals(proxyClassName,executorName)){
            return NESTED;
        }
        return null;
    }

}
