package com.melnetec.executor.dal.entity;

import java.util.Date;

import lombok.Data;

/**
 * 执行任务记录
 */
@Data
public class ExecutorRecord {

    private Long id;
    // 任务名称
    private String executorName;
    // Bean名称
    private String executorBeanName;
    // 方法名称
    private String methodName;
    // spring 运行环境
    private String activeProfiles;
    // 请求参数类名
    private String requestClazz;
    // 关联单号
    private String referenceNo;
    // 任务执行状态
    private String status;
    public String message;
    // 任务下次执行时间
    private Date nextExecuteTime;
    // 标签
    private String label;
    private String lastThrowableMsg;
    // 重试次数
    private Integer retryTimes;
    // 最大重试次数
    private Integer maxRetryTimes;
    // 任务版本号
    private int version;
    // 参数类型
    private String paramTypes;
    // 序列化监听类
    private String serializerListener;
    // 框架版本号
    private Integer frameworkVersion;
    // 应用名称
    private String applicationName;
    // 是否包含上下文数据
    private boolean manageContext;

}
