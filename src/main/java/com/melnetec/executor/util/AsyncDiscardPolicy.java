/*
 * Logs a warning that names its pool and does nothing else, so the rejected task never runs and
 * the submitter sees no exception.
 */
package com.melnetec.executor.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一致性框架拒绝策略：丢弃任务，并告警是哪个线程池
 */
public class AsyncDiscardPolicy implements RejectedExecutionHandler {
    private static final Logger log = LoggerFactory.getLogger(AsyncDiscardPolicy.class);

    /**
     * Pool name put into the warning.
     */
    private final String name;

    public AsyncDiscardPolicy(String name) {
        this.name = name;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        log.warn("一致性框架线程池{}队列已满，而且线程数已达到最大数量，任务被丢弃！", name);
    }
}
