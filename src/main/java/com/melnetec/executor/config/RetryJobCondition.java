/*
 * Decides whether the retry job bean is created, reading async.retry.job from the Spring
 * Environment.
 */
package com.melnetec.executor.config;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 条件：是否加载重试job
 * 
 */
public class RetryJobCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment env = context.getEnvironment();
        // Unlike ConsistencyCondition this value comes from the Environment, so it can be set in
        // application properties; an absent key defaults to "true".
        String load = env.getProperty("async.retry.job", "true");
        return BooleanUtils.toBoolean(load);
    }
}
