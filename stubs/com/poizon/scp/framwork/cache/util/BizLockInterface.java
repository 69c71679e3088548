package com.poizon.scp.framwork.cache.util;

/**
 * Stand-in (stubs/) for an outside lock library that no registry serves: a business lock, whose key
 * is a MessageFormat pattern such as "C_L:{0}" and whose timeout is in seconds.
 */
public interface BizLockInterface {

    String getKey();

    int getTimeout();
}
