/*
 * Binds one ConsistencyContext to each thread through a static ThreadLocal, so code running on
 * that thread can find the current execution unit without passing it down.
 */
package com.melnetec.executor.context;

/**
 * 上下文持有者,每个线程持有独立的上下文
 * 
 */
public class ConsistencyContextHolder {

    private static final ThreadLocal<ConsistencyContext> context = new ThreadLocal<ConsistencyContext>();

    /**
     * 获取当前context
     */
    public static ConsistencyContext getContext() {
        return context.get();
    }

    /**
     * 注册当前context，返回之前的context
     */
    public static ConsistencyContext register(ConsistencyContext newContext) {
        // The previous context is returned so a caller can register it again when done, which
        // allows nested executions on one thread.
        ConsistencyContext oldContext = getContext();
        context.set(newContext);
        return oldContext;
    }

    /**
     * 清理当前context，返回被清理的context
     */
    public static ConsistencyContext clear() {
        ConsistencyContext value = getContext();
        // Setting null rather than calling remove leaves the thread-local entry in place holding
        // null; getContext then returns null.
        context.set(null);
        return value;
    }
}
