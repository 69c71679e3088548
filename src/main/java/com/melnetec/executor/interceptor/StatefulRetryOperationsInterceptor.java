/*
 * Interceptor that hands each intercepted call to its consistency operations, which start as a
 * default ConsistencyTemplate until setRetryOperations replaces them.
 */
package com.melnetec.executor.interceptor;

import com.melnetec.executor.support.ConsistencyTemplate;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 最终一致性拦截器，实现拦截，同步异步等操作
 **/
public class StatefulRetryOperationsInterceptor extends AbstractMethondInterceptor {

    private final transient Log logger = LogFactory.getLog(getClass());

    /**
     * 初始化一致性框架操作类
     * */
    public StatefulRetryOperationsInterceptor(){
        this.consistencyOperations = new ConsistencyTemplate();

    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // The target's return value is not passed back: callers of the proxied method always get
        // null.
        this.consistencyOperations.execute(invocation);
        return null;
    }

}
