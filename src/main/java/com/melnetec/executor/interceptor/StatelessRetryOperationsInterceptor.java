/*
 * Hands each intercepted call to the operations set through setRetryOperations and always returns
 * null to the caller.
 */
package com.melnetec.executor.interceptor;

import org.aopalliance.intercept.MethodInvocation;

/**
 * 无状态的拦截器
 **/
public class StatelessRetryOperationsInterceptor extends AbstractMethondInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        consistencyOperations.execute(invocation);
        return null;
    }
}
