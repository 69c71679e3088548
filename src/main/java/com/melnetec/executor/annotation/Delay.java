package com.melnetec.executor.annotation;

import com.melnetec.executor.enums.ConsistencyConstant;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一次性-延时任务注解
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Delay {

    /**
     * 延迟执行的时间
     */
    long delay() default ConsistencyConstant.DEFAUL_DELAY_TIME;

    /**
     * 间隔乘数因子
     */
    int multiplier() default 0;

    /**
     * 最大延迟数
     */
    long maxDelay() default 0;
}
