/*
 * Creates two shared pools at class load with the same sizing; they differ only in their rejection
 * handler, and the getters return those same instances.
 */
package com.melnetec.executor.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 一致性框架线程池工厂
 */
public class ThreadPoolFactory {

    private static final String THREAD_NAME = "ASYNC_EXECUTOR_THREAD_POOL_";

    private ThreadPoolFactory() {
    }

    /**
     * Runs 10 core threads; more tasks queue up to 5000, and only a full queue makes threads grow
     * toward 100, with idle extras ending after 50 seconds.
     */
    private static ThreadPoolExecutor newVersionThreadPool =
        new ThreadPoolExecutor(10, 100, 50, TimeUnit.SECONDS, new ArrayBlockingQueue<>(5000),
            new AsyncExecutorThreadFactory(), new AsyncDiscardPolicy(THREAD_NAME));

    /**
     * Overflow goes to AsyncRejectedExecutionHandler, which only logs, so the task is dropped.
     */
    private static ThreadPoolExecutor oldVersionThreadPool =
        new ThreadPoolExecutor(10, 100, 50, TimeUnit.SECONDS, new ArrayBlockingQueue<>(5000),
            new AsyncExecutorThreadFactory(), new AsyncRejectedExecutionHandler());

    public static ThreadPoolExecutor getNewVersionThreadPool() {
        return newVersionThreadPool;
    }

    public static ThreadPoolExecutor getOldVersionThreadPool() {
        return oldVersionThreadPool;
    }
}
