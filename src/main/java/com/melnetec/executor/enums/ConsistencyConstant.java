/*
 * Holds shared limits and the attribute names the interceptor uses to read EventualConsistency
 * values from the annotation's attribute map, so each name must match an annotation attribute
 * exactly.
 */
package com.melnetec.executor.enums;

/**
 * 最终一致性框架常量类
 *
 */
public class ConsistencyConstant {

    /**
     * 最大消息长度
     **/
    public static final int MAX_MESSAGE_LENGTH = 4000;

    /**
     * 最大重试次数
     **/
    public static final String MAX_RETRY_TIMES = "maxRetryTimes";

    /**
     * 同步异步
     **/
    public static final String STR_ASYNC = "async";

    /**
     * 自定义bean名称
     **/
    public static final String STR_BEANNAME = "beanName";

    /**
     * 标签
     **/
    public static final String LABEL = "label";

    /**
     * 序列化器侦听器
     **/
    public static final String SERIALIZER_LISTENER = "serializerListener";

    /**
     * 参考号
     **/
    public static final String REFERENCE_NO = "referenceNo";

    /**
     * 管理上下文
     **/
    public static final String MANAGE_CONTEXT = "manageContext";

    /**
     * 默认延期时间
     **/
    public static final int DEFAUL_DELAY_TIME = 10;

    /**
     * The class holds only static constants, and the private constructor blocks instances.
     */
    private ConsistencyConstant() {
    }
}
