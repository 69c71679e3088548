package com.poizon.scp.framwork.cache.util;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Stand-in (stubs/) for an outside lock library that no registry serves: a Redis lock over
 * StringRedisTemplate (SET NX, no waiting). The application declares it as a bean.
 */
public class DistributeLockUtil {

    /**
     * Expiry of a lock taken by tryLock(key), so a crashed holder does not keep it for ever.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 60;

    private final StringRedisTemplate stringRedisTemplate;

    public DistributeLockUtil(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    public boolean tryLock(String key) {
        return setIfAbsent(key, DEFAULT_TIMEOUT_SECONDS);
    }

    public void release(String key) {
        stringRedisTemplate.delete(key);
    }

    /**
     * The key is the lock's pattern filled with the arguments; it expires after getTimeout()
     * seconds when that is positive, else it stays until released.
     */
    public boolean tryLockForBizNoWaitTime(BizLockInterface lock, String... args) throws InterruptedException {
        return setIfAbsent(bizKey(lock, args), lock.getTimeout());
    }

    public void releaseLockForBiz(BizLockInterface lock, String... args) {
        stringRedisTemplate.delete(bizKey(lock, args));
    }

    private static String bizKey(BizLockInterface lock, String... args) {
        return MessageFormat.format(lock.getKey(), (Object[]) args);
    }

    private boolean setIfAbsent(String key, long timeoutSeconds) {
        String value = String.valueOf(System.currentTimeMillis());
        Boolean set = timeoutSeconds > 0
                ? stringRedisTemplate.opsForValue().setIfAbsent(key, value, timeoutSeconds, TimeUnit.SECONDS)
                : stringRedisTemplate.opsForValue().setIfAbsent(key, value);
        return Boolean.TRUE.equals(set);
    }
}
