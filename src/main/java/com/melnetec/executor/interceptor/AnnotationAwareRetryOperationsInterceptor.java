/*
 * Routes each proxied call through a cache of interceptors kept per target and per method. On the
 * first call for a pair, getDelegate looks for EventualConsistency on the method, its declaring
 * class, then the target's runtime class, and either caches null or builds a ConsistencyTemplate
 * with listeners, retry policy, delay policy, key generator and clear-record policy. Later calls
 * reuse the cached entry, and a null entry lets the call proceed untouched. Listener bean lookup
 * needs setBeanFactory to have been called first.
 */
package com.melnetec.executor.interceptor;

import com.melnetec.executor.annotation.Delay;
import com.melnetec.executor.annotation.EventualConsistency;
import com.melnetec.executor.enums.ConsistencyConstant;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.ExponentialDelayPolicy;
import com.melnetec.executor.policy.FixedDelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;
import com.melnetec.executor.support.ConsistencyTemplate;
import com.melnetec.executor.support.MethodArgumentsKeyGenerator;
import com.melnetec.executor.support.SimpleKeyGenerator;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.IntroductionInterceptor;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 重试操作的拦截器，用于代理方法是否为可重试方法。
 */
public class AnnotationAwareRetryOperationsInterceptor implements IntroductionInterceptor, BeanFactoryAware{

    private final StandardEvaluationContext evaluationContext = new StandardEvaluationContext();

    private MethodArgumentsKeyGenerator methodArgumentsKeyGenerator = new SimpleKeyGenerator();

    /**
     * Keyed by target object, then by Method; a null value is cached for methods without the
     * annotation so the lookup is not repeated.
     */
    private final Map<Object, Map<Method, MethodInterceptor>> delegates = Collections.synchronizedMap(new HashMap<Object, Map<Method, MethodInterceptor>>());

    private BeanFactory beanFactory;

    /**
     * Used only when an annotation names no listener beans.
     */
    private RetryListener[] globalListeners;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        MethodInterceptor delegate = getDelegate(invocation.getThis(), invocation.getMethod());
        // A null delegate means no annotation was found, so the target method runs without
        // consistency handling.
        if (delegate != null) {
            return delegate.invoke(invocation);
        } else {
            return invocation.proceed();
        }
    }

    @Override
    public boolean implementsInterface(Class<?> intf) {
        return EventualConsistency.class.isAssignableFrom(intf);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        evaluationContext.setBeanResolver(new BeanFactoryResolver(beanFactory));
    }

    public void setListeners(RetryListener globalListener) {
        globalListeners = Lists.newArrayList(globalListener).toArray(new RetryListener[0]);
    }

    private MethodInterceptor getDelegate(Object target, Method method) {
        // This first check is made without the lock (the maps are synchronized), and a second check
        // is made inside it, so concurrent first calls build only one delegate.
        if (!this.delegates.containsKey(target) || !this.delegates.get(target).containsKey(method)) {
            synchronized (this.delegates) {
                // 没有拦截器
                if (!this.delegates.containsKey(target)) {
                    // Each target's inner map is synchronized too, since the first check and the
                    // final get read it outside the lock.
                    this.delegates.put(target, Collections.synchronizedMap(new HashMap<Method, MethodInterceptor>()));
                }
                Map<Method, MethodInterceptor> delegatesForTarget = this.delegates.get(target);
                if (!delegatesForTarget.containsKey(method)) {
                    // Lookup order: the invoked method, its declaring class, then the same method
                    // on the target's runtime class and that class.
                    EventualConsistency eventualConsistency = AnnotationUtils
                            .findAnnotation(method, EventualConsistency.class);
                    if (eventualConsistency == null) {
                        eventualConsistency = AnnotationUtils.findAnnotation(method.getDeclaringClass(),
                                EventualConsistency.class);
                    }

                    if (eventualConsistency == null) {
                        eventualConsistency = findAnnotationOnTarget(target, method);
                    }

                    if (eventualConsistency == null) {
                        // Caches null for this method; put returns the previous value, which is
                        // null because the key was absent, so invoke proceeds without a delegate.
                        return delegatesForTarget.put(method, null);
                    }

                    MethodInterceptor delegate = getStatefulInterceptor(eventualConsistency);
                    delegatesForTarget.put(method, delegate);
                }
            }
        }

        return this.delegates.get(target).get(method);
    }

    private EventualConsistency findAnnotationOnTarget(Object target, Method method) {
        try {
            // Resolves the same signature on the target's runtime class, where the annotation can
            // sit on an implementation rather than on the invoked method.
            Method targetMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            EventualConsistency retryable = AnnotationUtils.findAnnotation(targetMethod, EventualConsistency.class);
            if (retryable == null) {
                retryable = AnnotationUtils.findAnnotation(targetMethod.getDeclaringClass(), EventualConsistency.class);
            }
            return retryable;
        } catch (Exception e) {
            // getMethod finds only public methods, so a missing or non-public method, or any other
            // lookup failure, counts as no annotation.
            return null;
        }
    }

    private MethodInterceptor getStatefulInterceptor(EventualConsistency eventualConsistency) {
        // A new template is built per annotated method, so the policies of one annotation never
        // reach another method's interceptor.
        ConsistencyTemplate template = createTemplate(eventualConsistency.listeners());
        RetryPolicy policy = getRetryPolicy(eventualConsistency);
        // 设置重试的策略
        template.setRetryPolicy(policy);
        // 设置重试的延时时间
        template.setDelayPolicy(getDelayPolicy(eventualConsistency.delay()));
        // 设置最终一致性注解对应的key生成器
        template.setKeyGenerator(this.methodArgumentsKeyGenerator);

        template.setClearRecordPolicy(eventualConsistency.clearRecordPolicy());

        // The configured template becomes the operations object of an interceptor built through
        // the stateful builder path.
        return RetryInterceptorBuilder.stateful().retryOperations(template).build();
    }

    private ConsistencyTemplate createTemplate(String[] listenersBeanNames) {
        ConsistencyTemplate template = new ConsistencyTemplate();
        // Listener names on the annotation override the global listeners; with neither, no
        // listeners are set on the template.
        if (listenersBeanNames.length > 0) {
            template.setListeners(getListenersBeans(listenersBeanNames));
        } else if (globalListeners != null) {
            template.setListeners(globalListeners);
        }
        return template;
    }

    private RetryListener[] getListenersBeans(String[] listenersBeanNames) {
        RetryListener[] listeners = new RetryListener[listenersBeanNames.length];
        for (int i = 0; i<listeners.length; i++) {
            // Each name must be a bean assignable to RetryListener; getBean throws if it is
            // missing or of another type.
            listeners[i] = this.beanFactory.getBean(listenersBeanNames[i], RetryListener.class);
        }
        return listeners;
    }

    private RetryPolicy getRetryPolicy(Annotation eventualConsistency) {
        Map<String, Object> attrs = AnnotationUtils.getAnnotationAttributes(eventualConsistency);
        Integer maxRetryTimes = (Integer) attrs.get(ConsistencyConstant.MAX_RETRY_TIMES);
        RetryPolicy retryPolicy = new RetryPolicy();
        // A negative count means unlimited, e.g. -1 becomes Integer.MAX_VALUE (2147483647); zero
        // stays zero.
        if(maxRetryTimes<0){
            maxRetryTimes = Integer.MAX_VALUE;
        }
        retryPolicy.setMaxRetryTimes(maxRetryTimes);
        retryPolicy.setAsync((Boolean) attrs.get(ConsistencyConstant.STR_ASYNC));
        retryPolicy.setBeanName((String) attrs.get(ConsistencyConstant.STR_BEANNAME));
        retryPolicy.setLabel((String) attrs.get(ConsistencyConstant.LABEL));
        retryPolicy.setSerializerListener((String) attrs.get(ConsistencyConstant.SERIALIZER_LISTENER));
        retryPolicy.setReferenceNo((String) attrs.get(ConsistencyConstant.REFERENCE_NO));
        retryPolicy.setManageContext((Boolean) attrs.get(ConsistencyConstant.MANAGE_CONTEXT));
        return retryPolicy;
    }

    /**
     * Builds the wait between retries from the Delay annotation: a delay of 0 falls back to
     * DEFAUL_DELAY_TIME (10). A positive multiplier grows the wait from that start, capped by
     * maxDelay only when maxDelay exceeds the start. Example: delay 0, multiplier 2, maxDelay 5
     * gives start 10 and, since 5 is not above 10, the default maximum.
     */
    private DelayPolicy getDelayPolicy(Delay delay) {
        // 计算初始化时长
        long delayTime = delay.delay() != 0 ? delay.delay() : ConsistencyConstant.DEFAUL_DELAY_TIME;

        // 是否存在倍数关系
        int multiplier = delay.multiplier();

        long max = delay.maxDelay();

        if (multiplier > 0) {
            // 采用指数延时策略
            ExponentialDelayPolicy policy = new ExponentialDelayPolicy();
            policy.setInitialInterval(delayTime);
            policy.setMultiplier(multiplier);
            // 最大的时常 一致性框架使用场景默认的使用一天 86400秒
            policy.setMaxInterval(max > delayTime ? max : ExponentialDelayPolicy.DEFAULT_MAX_INTERVAL);
            return policy;
        } else {
            // With a multiplier of 0 or less, every retry waits the same delayTime.
            FixedDelayPolicy policy = new FixedDelayPolicy();
            policy.setDelayPeriod(delayTime);
            return policy;
        }
    }

}
