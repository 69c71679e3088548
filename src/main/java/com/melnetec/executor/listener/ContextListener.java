package com.melnetec.executor.listener;

import java.util.Map;

/**
 * ContextListener接口定义了获取和设置上下文的方法。
 *
 */
public interface ContextListener {

    /**
     * 获取上下文
     *
     * @return Map<String, String> 上下文
     */
    Map<String, String> getContext();

    /**
     * 设置上下文
     *
     * @param context Map<String, String> 上下文
     */
    void setContext(Map<String, String> context);

    /**
     * 清除上下文
     *
     * @param context Map<String, String> 上下文
     */
    void clear(Map<String, String> context);

}
