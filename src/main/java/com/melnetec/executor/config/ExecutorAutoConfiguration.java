/*
 * Wires the consistency aspect into Spring when ConsistencyCondition passes. One interceptor bean
 * is built, then wrapped in an advisor whose pointcut matches the annotation on a method or on its
 * class. Building the interceptor also initializes the shared ConsistencyExecutorManager singleton
 * with the pool from ThreadPoolFactory, so the manager is ready before any advised call.
 */
package com.melnetec.executor.config;

import com.melnetec.executor.annotation.EventualConsistency;
import com.melnetec.executor.interceptor.AnnotationAwareRetryOperationsInterceptor;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.support.ConsistencyExecutorManager;
import com.melnetec.executor.util.ThreadPoolFactory;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 配置：组件入口，由 @EnableConsistency 导入
 *
 */
@Configuration
@Conditional(ConsistencyCondition.class)
@Import(ConsistencyConfig.class)
public class ExecutorAutoConfiguration {

    /**
     * 拦截器：应用中唯一的RetryListener作为全局监听器
     */
    @Bean
    public AnnotationAwareRetryOperationsInterceptor consistencyInterceptor(ObjectProvider<RetryListener> retryListener) {
        // Runs once, when the interceptor bean is created, so the singleton gets its pool before
        // the advisor can route calls to the interceptor.
        ConsistencyExecutorManager.getInstance().init(ThreadPoolFactory.getNewVersionThreadPool());
        AnnotationAwareRetryOperationsInterceptor interceptor = new AnnotationAwareRetryOperationsInterceptor();
        // ifUnique calls setListeners only when exactly one RetryListener resolves (a single bean,
        // or a primary among several). With none, or several without a primary, no global listener
        // is set.
        retryListener.ifUnique(interceptor::setListeners);
        return interceptor;
    }

    /**
     * 切面：方法或类上的 @EventualConsistency
     */
    @Bean
    public Advisor consistencyAdvisor(AnnotationAwareRetryOperationsInterceptor consistencyInterceptor) {
        // The first pointcut (no class filter, method annotation, inherited checked) matches
        // annotated methods. The union adds every method of a class that carries the annotation.
        ComposablePointcut pointcut = new ComposablePointcut(new AnnotationMatchingPointcut(null, EventualConsistency.class, true))
                .union(new AnnotationMatchingPointcut(EventualConsistency.class, true));
        return new DefaultPointcutAdvisor(pointcut, consistencyInterceptor);
    }
}
