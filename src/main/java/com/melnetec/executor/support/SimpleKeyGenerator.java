/*
 * Builds a ConsistencyKey from an ExecutorRecord's label, method name, executor bean name and
 * parameter types. Other record fields, such as its id, are not part of the key.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.dal.entity.ConsistencyKey;
import com.melnetec.executor.dal.entity.ExecutorRecord;

/**
 * 方法参数业务key生成器
 */
public class SimpleKeyGenerator implements MethodArgumentsKeyGenerator {
    @Override
    public ConsistencyKey getKey(ExecutorRecord executorRecord) {
        // Two records that differ only in fields outside these four yield keys built from
        // identical values.
        return ConsistencyKey.builder()
                .label(executorRecord.getLabel())
                .methodName(executorRecord.getMethodName())
                .beanName(executorRecord.getExecutorBeanName())
                .paramTypes(executorRecord.getParamTypes())
                .build();
    }
}
