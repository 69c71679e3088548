/*
 * Fluent builder: stateful() starts an empty builder, retryOperations() stores the operations, and
 * build() hands them to a new StatefulRetryOperationsInterceptor. Each build() returns a fresh
 * interceptor; without a retryOperations() call, null is passed on.
 */
package com.melnetec.executor.interceptor;

import com.melnetec.executor.support.ConsistencyOperations;

/**
 * 拦截器构建器
 */
public class RetryInterceptorBuilder {

    private ConsistencyOperations retryOperations;

    public static RetryInterceptorBuilder stateful() {
        return new RetryInterceptorBuilder();
    }

    public RetryInterceptorBuilder retryOperations(ConsistencyOperations retryOperations) {
        this.retryOperations = retryOperations;
        return this;
    }

    public StatefulRetryOperationsInterceptor build() {
        StatefulRetryOperationsInterceptor interceptor = new StatefulRetryOperationsInterceptor();
        interceptor.setRetryOperations(retryOperations);
        return interceptor;
    }
}
