/*
 * Holds one executor of each kind over a shared thread pool and picks one per operation status,
 * and also caches clear-record policy beans. init must run before getConsistencyExecutor, because
 * the executor fields are null until init assigns them. Passing null to init keeps the pool from
 * ThreadPoolFactory. When the system property mode equals test, the synchronous executor is
 * returned for every status.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.GloablePropertiesManager;
import com.melnetec.executor.enums.ClearRecordPolicyEnum;
import com.melnetec.executor.enums.OperationStatusEnum;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.melnetec.executor.util.ThreadPoolFactory;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 一致性运行管理器
 *
 */
public class ConsistencyExecutorManager {

    /**
     * 同步执行
     */
    private ConsistencyExecutor SYNC_EXECUTOR;

    /**
     * 异步执行
     */
    public ConsistencyExecutor ASYNC_EXECUTOR;
    /**
     * 重试执行器
     */
    public ConsistencyExecutor RETRY_EXECUTOR;

    /**
     * 嵌套执行器。
     */
    public ConsistencyExecutor NESTED_EXECUTOR;

    /**
     * 清除记录策略
     */
    private Map<ClearRecordPolicyEnum, ClearRecordPolicy> clearRecordPolicyMap = new ConcurrentHashMap<>();


    /**
     * 一致性执行管理器
     */
    public  static ConsistencyExecutorManager instance= new ConsistencyExecutorManager();


    public static ConsistencyExecutorManager getInstance() {
        return instance;
    }

    /**
     * 线程池
     */
    ThreadPoolExecutor threadPool = ThreadPoolFactory.getNewVersionThreadPool();


    /**
     * Calling init again replaces all four executors, but executors already handed out keep their
     * old pool.
     */
    public void init(ThreadPoolExecutor threadPool) {

        if (Objects.nonNull(threadPool)) {
            this.threadPool = threadPool;
        }
        SYNC_EXECUTOR  = new SyncConsistencyExecutor(this.threadPool);
        ASYNC_EXECUTOR = new AsyncConsistencyExecutor(this.threadPool);
        RETRY_EXECUTOR = new RetryConsistencyExecutor(this.threadPool);
        NESTED_EXECUTOR = new NestedConsistencyExecutor(this.threadPool);
    }

    /**
     * getConsistencyExecutor
     * @param operationStatusEnum
     * @return
     */
    public ConsistencyExecutor getConsistencyExecutor(OperationStatusEnum operationStatusEnum) {

        // The property is read on every call, so setting it at runtime switches all later lookups
        // to the synchronous executor.
        if (Objects.equals(System.getProperty("mode"), "test")) {
            return SYNC_EXECUTOR;

        }
        ConsistencyExecutor ans;
        switch (operationStatusEnum) {
            case SYNC: ans = SYNC_EXECUTOR; break;
            case ASYNC: ans = ASYNC_EXECUTOR; break;
            case NESTED: ans =  NESTED_EXECUTOR; break;
            // Any status other than SYNC, ASYNC or NESTED gets the retry executor.
            default: ans = RETRY_EXECUTOR;
        }

       return ans;
    }

    /**
     * 获取清除策略
     *
     * @param policyEnum
     * @return
     */
    public ClearRecordPolicy getClearRecordPolicy(ClearRecordPolicyEnum policyEnum) {
        // 未指定时使用全局策略
        if (policyEnum == null || policyEnum.equals(ClearRecordPolicyEnum.NUll)) {
            // Both null and NUll fall back to the global clear policy.
            policyEnum = GloablePropertiesManager.getClearPolicy();
        }

        // The cache is keyed by the resolved enum, so later calls skip the bean lookup. Two
        // threads racing here may both look up the bean, and the last put wins.
        if (clearRecordPolicyMap.containsKey(policyEnum))  {
            return clearRecordPolicyMap.get(policyEnum);
        }

        // 选择合适bean。
        ClearRecordPolicy clearRecordPolicy = AsyncExecutorApplicationContentUtil.getBean(policyEnum.getCode(), ClearRecordPolicy.class);
        clearRecordPolicyMap.put(policyEnum, clearRecordPolicy);
        return clearRecordPolicy;
    }


}
