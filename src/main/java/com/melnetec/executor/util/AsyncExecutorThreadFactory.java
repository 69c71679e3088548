/*
 * Gives each new thread the next value of one counter, starting at 1.
 */
package com.melnetec.executor.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一致性框架线程工厂：命名的守护线程，静态线程池不会阻止JVM退出
 */
public class AsyncExecutorThreadFactory implements ThreadFactory {

    /**
     * Static, so every instance of this factory shares the count and no two threads get the same
     * number.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "ASYNC_EXECUTOR_THREAD_" + THREAD_NUMBER.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
