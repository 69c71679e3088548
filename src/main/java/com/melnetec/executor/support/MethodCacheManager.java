/*
 * Holds one process-wide Guava cache from ConsistencyKey to reflective Method. Entries expire one
 * day after their last access, and the cache evicts entries once it holds 1000.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.dal.entity.ConsistencyKey;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class MethodCacheManager {

    public static final Cache<ConsistencyKey, Method> methodCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .maximumSize(1000L)
            .build();

    /**
     * Returns the same shared instance as the public field, typed as a raw Cache.
     */
    public static Cache getCache(){
        return methodCache;
    }
}
