/*
 * Applications implement doRetry; the retry job passes each record in.
 */
package com.melnetec.executor;

import com.melnetec.executor.dal.entity.ExecutorRecord;

/**
 * 旧版执行器：由应用实现，重试job按 executor_bean_name 找到bean并调用
 */
public interface Executor {

    void doRetry(ExecutorRecord record);
}
