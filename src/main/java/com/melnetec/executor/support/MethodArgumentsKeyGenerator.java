/*
 * Contract for deriving a ConsistencyKey from a stored ExecutorRecord.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.dal.entity.ConsistencyKey;
import com.melnetec.executor.dal.entity.ExecutorRecord;

/**
 * 方法参数业务key
 */
public interface MethodArgumentsKeyGenerator {

    ConsistencyKey getKey(ExecutorRecord entity);
}
