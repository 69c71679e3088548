/*
 * Decides whether Spring configuration guarded by this condition is loaded, using the JVM system
 * property consistency.load, which counts as true when it is unset.
 */
package com.melnetec.executor.config;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 条件：是否加载组件
 * 
 */
public class ConsistencyCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // This reads System properties rather than the Spring Environment, so only a -D flag or
        // System.setProperty changes it; BooleanUtils.toBoolean gives false for "false" and for
        // unrecognised text.
        String load = System.getProperty("consistency.load", "true");
        return BooleanUtils.toBoolean(load);
    }
}
