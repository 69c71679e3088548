package com.melnetec.executor.policy;

/**
 * 延时策略接口，用于获取下一次执行的延时。
 * 
 */
public interface DelayPolicy {

    /**
     * 获取下一次执行的延时
     *
     * @return 下一次执行前的延时
     */
    Long nextTime();
}
