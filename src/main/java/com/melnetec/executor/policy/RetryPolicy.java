/*
 * Holds the retry settings for one intercepted method and turns a MethodInvocation into a
 * ConsistencyContext. open fills the context with the bean, method and class names, the limits,
 * the parameter type names and a reference number computed as a SpEL expression over the call's
 * arguments. registerContext binds that context to ConsistencyContextHolder, where
 * ExponentialDelayPolicy reads it. canRetry checks the stored record so that one already DONE does
 * not run again, and escapeThrowable picks out the excluded exception. Lombok @Data generates the
 * accessors.
 */
package com.melnetec.executor.policy;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.google.common.base.Joiner;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 重试策略，用于判断是否可以重试。
 */
@Data
public class RetryPolicy {

    private static final Logger log = LoggerFactory.getLogger(RetryPolicy.class);
    /**
     * 默认重试次数
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 6;

    /**
     * 重试次数上限。
     */
    private int maxRetryTimes;

    /**
     * 排除的异常,这是个最上层的异常，
     */
    public String escapeThrowableName;

    /**
     * 当前bean对应的描述
     */
    private String label;

    /**
     * bean在spring容器中的id
     */
    private String beanName;

    /**
     * 是否异步执行,也就是配置当前方法是否需要异步方法,true:执行异步 false:不执行直接调用本地方法
     */
    private boolean async;

    /**
     * 序列化的处理是字符串还是整理实体类
     */
    public String serializerListener;

    /**
     * 需要根据当前变量进行你去重
     */
    private String referenceNo;

    /**
     * 当前重试是否需要管理上下文
     */
    private boolean manageContext;

    private ExpressionParser elParser = new SpelExpressionParser();

    /**
     * Looks up the stored record by the context's recordId through the Spring-held mapper. It
     * returns false only when the record exists with status DONE, so a missing record still counts
     * as retryable.
     */
    public boolean canRetry(ConsistencyContext context) {
        ExecuteRecordMapper executorRecordMapper = AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMapper.class);
        ExecutorRecord oldRecord = executorRecordMapper.selectById(context.recordId);
        if (Objects.nonNull(oldRecord) && Objects.equals(oldRecord.getStatus(), ExecutorRecordStatus.DONE.name())) {
            log.warn("当前重试任务:{}已经执行成功，不允许再进行重试", context.getRecordId());
            return false;
        }
        return true;
    }

    /**
     * Matches on the simple class name only, so "IllegalStateException" matches
     * java.lang.IllegalStateException in any package but not a subclass of it. A null setting
     * never matches.
     */
    public boolean escapeThrowable(Throwable e) {
        return Objects.equals(e.getClass().getSimpleName(), escapeThrowableName);
    }

    /**
     * open must build the context before registration, so anything that reads the holder
     * afterwards sees this call's values.
     */
    public void registerContext(MethodInvocation invocation) {
        ConsistencyContext context = open(invocation);
        if (log.isTraceEnabled()) {
            log.trace("RetryContext retrieved: {}", context);
        }
        ConsistencyContextHolder.register(context);
    }

    /**
     * 开始执行，将本地执行信息记录下来
     *
     * @param invocation
     */
    public ConsistencyContext open(MethodInvocation invocation) {
        ConsistencyContext context = new ConsistencyContext();
        // 先设置环境
        context.setActiveProfiles(AsyncExecutorApplicationContentUtil.getProfiles());
        Method method = invocation.getMethod();
        // 设置当前执行的处理器信息
        String beanName = this.beanName;
        // 如果名字没有给定，那么取的是单例的名字，第一个字母小写
        if (StringUtils.isBlank(beanName)) {
            // Used only when no bean name is configured. A class OrderService gives
            // "orderService", while URLService stays "URLService" because decapitalize leaves
            // names whose first two letters are capitals unchanged.
            beanName = Introspector.decapitalize(method.getDeclaringClass().getSimpleName());
        }

        // 这里设置执行器的名字
        context.setExecutorBeanName(beanName);
        // 执行方法
        context.setMethodName(method.getName());
        // 接口的名字
        context.setExecutorName(method.getDeclaringClass().getName());

        context.setRetryCounts(0);
        // 设置label
        context.setLabel(label);
        // 设置最大重试次数
        context.setMaxRetryTimes(maxRetryTimes);

        context.setStatus(ExecutorRecordStatus.INIT);
        context.setRetryCounts(0);

        Class<?>[] parameterTypes = method.getParameterTypes();

        // Computed from the live arguments, so two calls to the same method can carry different
        // reference numbers.
        String referenceNo = makeReferenceNo(invocation, method);

        context.setReferenceNo(referenceNo);

        // Class names joined by semicolons: parameters (String, long) give
        // "java.lang.String;long", and a method with no parameters keeps the empty text.
        String paramTypes = "";
        if (parameterTypes.length > 0) {
            List<String> paramNameList = Arrays.stream(parameterTypes).map(Class::getName).collect(Collectors.toList());
            paramTypes = Joiner.on(";").join(paramNameList);
        }
        context.setParamTypes(paramTypes);
        context.setSerializerListener(serializerListener);
        return context;
    }


    /**
     * 解析SPEL
     *
     * @param invocation 方法调用
     * @param method     方法
     * @return String 解析出的referenceNo
     */
    private String makeReferenceNo(MethodInvocation invocation, Method method) {
        // Stays empty when the expression has no '#' or when evaluation fails, since the catch
        // only logs.
        String referenceNo = "";
        String referenceNoExpression = this.referenceNo;

        try {
            EvaluationContext evaluationContext = getEvaluationContext(invocation, method);
            // Only expressions that use a '#' variable are evaluated. A null expression throws
            // here and ends up in the catch below.
            if (referenceNoExpression.contains("#")) {
                // With a parameter named orderNo bound to "A1", the expression "#orderNo" yields
                // "A1".
                referenceNo = elParser.parseExpression(referenceNoExpression).getValue(evaluationContext, String.class);
            }
        } catch (Exception e) {
            log.error("解析referenceNo异常！", e);
        }
        return referenceNo;
    }

    /**
     * 获取EvaluationContext对象。
     *
     * @param invocation 方法调用
     * @param method     Java方法对象
     * @return 生成的EvaluationContext对象
     */
    private EvaluationContext getEvaluationContext(MethodInvocation invocation, Method method) {
        // Each argument becomes a SpEL variable named after its parameter, which is what '#name'
        // in the reference expression resolves against.
        StandardEvaluationContext context = new StandardEvaluationContext();

        DefaultParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();
        // Names come from the target class's method (an interface method has no local-variable
        // table), compiled with -parameters or with debug symbols, for #name expressions to resolve.
        String[] parameterNames = discoverer.getParameterNames(AopUtils.getMostSpecificMethod(method, invocation.getThis().getClass()));

        // Names and arguments are paired by position, so the discovered name array has to line up
        // with the argument array.
        Object[] args = invocation.getArguments();
        for (int i = 0; i < args.length; i++) {
            context.setVariable(parameterNames[i], args[i]);
        }
        return context;
    }
}
