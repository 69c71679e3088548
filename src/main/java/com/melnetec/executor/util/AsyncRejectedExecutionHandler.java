/*
 * Acts as a pool's rejection handler for when the queue is full and the pool is at its maximum
 * thread count; it only logs a warning, so the rejected task is neither run nor thrown back.
 */
package com.melnetec.executor.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一致性框架拒绝策略
 * 主要用于处理当队列全部占满,而且线程数已达到最大数量,仍有更多的异步任务进来时拒绝策略兜底
 */
public class AsyncRejectedExecutionHandler implements RejectedExecutionHandler {
    private static final Logger log = LoggerFactory.getLogger(AsyncRejectedExecutionHandler.class);

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        log.warn("一致性框架队列已满，而且线程数已达到最大数量！");
    }
}
