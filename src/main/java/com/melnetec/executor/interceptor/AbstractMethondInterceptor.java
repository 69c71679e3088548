/*
 * Base for the consistency method interceptors, holding the operations object that runs each
 * intercepted call and the annotation that configured it; the subclasses implement invoke by
 * delegating to consistencyOperations.
 */
package com.melnetec.executor.interceptor;

import com.melnetec.executor.annotation.EventualConsistency;
import com.melnetec.executor.support.ConsistencyOperations;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;

/**
 * 一致性操作拦截器父类
 **/
public abstract class AbstractMethondInterceptor implements MethodInterceptor, Ordered {
    /**一致性操作类**/
    protected ConsistencyOperations consistencyOperations;

    /**一致性注解**/
    protected EventualConsistency eventualConsistency;

    public EventualConsistency getEventualConsistency() {
        return eventualConsistency;
    }

    public void setEventualConsistency(EventualConsistency eventualConsistency) {
        this.eventualConsistency = eventualConsistency;
    }

    /**
     * Spring's Assert throws IllegalArgumentException on null, so this setter never leaves
     * consistencyOperations null.
     */
    public void setRetryOperations(ConsistencyOperations retryTemplate) {
        Assert.notNull(retryTemplate, "'retryOperations' cannot be null.");
        this.consistencyOperations = retryTemplate;
    }

    /*
     * 最低优先级，在其他拦截器之后执行
     */
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }


}
