/*
 * Defines the lock settings of the consistency framework as enum constants that expose a key
 * pattern and a timeout through BizLockInterface.
 */
package com.melnetec.executor.enums;

import com.poizon.scp.framwork.cache.util.BizLockInterface;

/**
 * 最终一致性框架锁枚举类
 *
 */
public enum ConsistencyBizLockEnum implements BizLockInterface {

    /**
     * 常用锁
     */
    LOCK("C_L:{0}", 5, "一致性框架锁");

    /**
     * 缓存的key
     */
    private String key;

    /**
     * 锁的超时时间
     */
    private int timeout;

    private String desc;

    ConsistencyBizLockEnum(String key, int timeout, String desc) {
        this.key = key;
        this.timeout = timeout;
        this.desc = desc;
    }

    /**
     * Returns the raw pattern with its {0} placeholder still unfilled.
     */
    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getTimeout() {
        return 0;
    }
}
