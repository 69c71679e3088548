package com.melnetec.executor.annotation;

import com.melnetec.executor.enums.ClearRecordPolicyEnum;
import com.melnetec.executor.policy.RetryPolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解：最终一致性方法，调用被记录、执行，失败后由定时任务重试
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventualConsistency {

    /**
     * 最大重试次数，负数表示不限
     */
    int maxRetryTimes() default RetryPolicy.DEFAULT_MAX_ATTEMPTS;

    /**
     * 是否异步执行
     */
    boolean async() default false;

    /**
     * 执行bean名称，不指定时取类名首字母小写
     */
    String beanName() default "";

    /**
     * 标签
     */
    String label() default "";

    /**
     * 序列化监听器bean名称
     */
    String serializerListener() default "";

    /**
     * 关联单号，SpEL表达式，如 "#orderNo"
     */
    String referenceNo() default "";

    /**
     * 是否管理业务上下文
     */
    boolean manageContext() default false;

    /**
     * 重试监听器bean名称，不指定时使用全局监听器
     */
    String[] listeners() default {};

    /**
     * 延时策略
     */
    Delay delay() default @Delay;

    /**
     * 清除记录策略，NUll时使用 executor.clear.policy
     */
    ClearRecordPolicyEnum clearRecordPolicy() default ClearRecordPolicyEnum.NUll;
}
