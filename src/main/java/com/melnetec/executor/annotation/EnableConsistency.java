package com.melnetec.executor.annotation;

import com.melnetec.executor.config.ExecutorAutoConfiguration;
import com.melnetec.executor.config.GloablePropertiesSetConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.AliasFor;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 注解：启用执行器组件
 * 
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@EnableAspectJAutoProxy
@Import({GloablePropertiesSetConfiguration.class, ExecutorAutoConfiguration.class})
@Documented
@EnableScheduling
public @interface EnableConsistency {

    /**
     * 指定应用名
     * 如果不指定则会以spring.application.name属性值作为应用名
     */
    String applicationName() default "";

    /**
     * By default, Spring uses JDK dynamic proxies for AOP proxies. This enables any interface (or set of interfaces) 
     * implemented by the target type to be proxied. Spring can also use CGLIB proxies. 
     * This is necessary if you need to proxy classes rather than interfaces. By default, CGLIB is used if the 
     * target object does not implement any interfaces. 
     * It is possible to force the use of CGLIB proxies even when you have interfaces. To force CGLIB proxying 
     * when using @EnableAspectJAutoProxy, set proxyTargetClass to true
     */
    @AliasFor(
            annotation = EnableAspectJAutoProxy.class
    )
    boolean proxyTargetClass() default false;
}
