/*
 * Carries the state of one execution unit: which bean and method to run, its parameter types,
 * retry counters, status and last error. It is built either from a stored ExecutorRecord, when a
 * persisted execution is replayed, or by copying another context. ConsistencyContextHolder binds
 * an instance to the current thread, and getErrorMessage turns the stored throwable into a message
 * of bounded length.
 */
package com.melnetec.executor.context;

import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.google.common.base.Strings;

import java.util.Objects;

import org.springframework.beans.BeanUtils;

/**
 * 上下文：标记一次执行单元之间的环境信息
 * 
 */
public class ConsistencyContext {

    private String executorName;
    private String executorBeanName;
    private String methodName;
    private String activeProfiles;
    /**
     * Number of retries already made; buildContext copies it from the record's retryTimes.
     */
    private int retryCounts;
    private ExecutorRecordStatus status;
    private Throwable lastThrowable;
    private String label;
    private String paramTypes;
    private int maxRetryTimes;
    /**
     * Public along with serializerListener, so it can be read or written directly as well as
     * through its accessors.
     */
    public Long recordId;
    public String serializerListener;
    private String referenceNo;
    /**
     * buildContext sets this to 1 for every context rebuilt from an ExecutorRecord; contexts
     * created any other way keep whatever value they were given, or null.
     */
    private Integer retryFlag;
    // 标记：是否是绑定上下文
    private boolean manageContext;

    /**
     * 将执行记录转成上下文实例
     */
    public static ConsistencyContext buildContext(ExecutorRecord executorRecord) {
        // Status and lastThrowable are not copied from the record and start as null.
        ConsistencyContext context = new ConsistencyContext();
        context.setActiveProfiles(executorRecord.getActiveProfiles());
        context.setExecutorBeanName(executorRecord.getExecutorBeanName());
        context.setMethodName(executorRecord.getMethodName());
        context.setRetryCounts(executorRecord.getRetryTimes());
        context.setLabel(executorRecord.getLabel());
        context.setParamTypes(executorRecord.getParamTypes());
        context.setMaxRetryTimes(executorRecord.getMaxRetryTimes());
        context.setRecordId(executorRecord.getId());
        context.setRetryFlag(1);
        context.setSerializerListener(executorRecord.getSerializerListener());
        context.setReferenceNo(executorRecord.getReferenceNo());
        context.setExecutorName(executorRecord.getExecutorName());
        context.setManageContext(executorRecord.isManageContext());
        return context;
    }

    /**
     * 初始化一份新的上下文
     */
    public static ConsistencyContext buildContext(ConsistencyContext oldContext) {
        ConsistencyContext context = new ConsistencyContext();
        // BeanUtils.copyProperties copies through matching getter and setter pairs and is shallow,
        // so the new context shares the same lastThrowable object as the old one.
        BeanUtils.copyProperties(oldContext, context);
        return context;
    }

    /**
     * 获取异常信息
     */
    public String getErrorMessage() {
        // Any status other than INIT or DONE, including a null status, is treated as a failure, so
        // a message is produced.
        if (!Objects.equals(getStatus(), ExecutorRecordStatus.INIT) && !Objects.equals(getStatus(), ExecutorRecordStatus.DONE)) {
            // A missing throwable or a throwable with a null message both yield an empty string
            // instead of throwing.
            String errorMsg = Objects.isNull(getLastThrowable()) ? "" : Strings.nullToEmpty(getLastThrowable().getMessage());
            // Keeps at most 500 characters: a 620-character message returns its first 500, and a
            // 499-character message is returned whole.
            return errorMsg.length() < 500 ? errorMsg : errorMsg.substring(0, 500);
        }
        return "";
    }

    public String getExecutorName() {
        return executorName;
    }

    public String getExecutorBeanName() {
        return executorBeanName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getActiveProfiles() {
        return activeProfiles;
    }

    public int getRetryCounts() {
        return retryCounts;
    }

    public ExecutorRecordStatus getStatus() {
        return status;
    }

    public Throwable getLastThrowable() {
        return lastThrowable;
    }

    public String getLabel() {
        return label;
    }

    public String getParamTypes() {
        return paramTypes;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getSerializerListener() {
        return serializerListener;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public Integer getRetryFlag() {
        return retryFlag;
    }

    public boolean isManageContext() {
        return manageContext;
    }

    public void setExecutorName(final String executorName) {
        this.executorName = executorName;
    }

    public void setExecutorBeanName(final String executorBeanName) {
        this.executorBeanName = executorBeanName;
    }

    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    public void setActiveProfiles(final String activeProfiles) {
        this.activeProfiles = activeProfiles;
    }

    public void setRetryCounts(final int retryCounts) {
        this.retryCounts = retryCounts;
    }

    public void setStatus(final ExecutorRecordStatus status) {
        this.status = status;
    }

    public void setLastThrowable(final Throwable lastThrowable) {
        this.lastThrowable = lastThrowable;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setParamTypes(final String paramTypes) {
        this.paramTypes = paramTypes;
    }

    public void setMaxRetryTimes(final int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public void setRecordId(final Long recordId) {
        this.recordId = recordId;
    }

    public void setSerializerListener(final String serializerListener) {
        this.serializerListener = serializerListener;
    }

    public void setReferenceNo(final String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setRetryFlag(final Integer retryFlag) {
        this.retryFlag = retryFlag;
    }

    public void setManageContext(final boolean manageContext) {
        this.manageContext = manageContext;
    }
}
