/*
 * Records a call without running it. The retry policy opens a context, and the call plus policy
 * data are serialized into a message. An ExecutorRecord built from these is inserted through the
 * mapper. The intercepted method itself is never invoked here. If the message exceeds
 * ConsistencyConstant.MAX_MESSAGE_LENGTH, the message is also sent to Mongo asynchronously under
 * the new record id. Last, business context is loaded for that id when the policy manages context.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ConsistencyConstant;
import com.melnetec.executor.exception.ConsistencyException;
import com.melnetec.executor.listener.RetryListener;
import com.melnetec.executor.policy.ClearRecordPolicy;
import com.melnetec.executor.policy.DelayPolicy;
import com.melnetec.executor.policy.RetryPolicy;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NestedConsistencyExecutor extends AbstractConsistencyExecutor {

    private static final Logger log = LoggerFactory.getLogger(NestedConsistencyExecutor.class);

    NestedConsistencyExecutor(ThreadPoolExecutor threadPool) {
        super(threadPool);
    }

    @Override
    public void execute(MethodInvocation invocation, RetryPolicy retryPolicy, DelayPolicy delayPolicy,
                        RetryListener[] listeners,ClearRecordPolicy clearRecordPolicy) {

        // open runs, and both repository beans are fetched, before the null check, so a missing
        // context fails only after these lookups.
        ConsistencyContext context = retryPolicy.open(invocation);
        // 获取执行记录表mapper
        ExecuteRecordMapper executorRecordMapper =
                AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMapper.class);

        // 获取执行记录表mongoDB
        ExecuteRecordMongoRepo executorRecordMongoRepo =
                AsyncExecutorApplicationContentUtil.getBean(ExecuteRecordMongoRepo.class);
        // A null context aborts with ConsistencyException before any record is built or inserted.
        if (Objects.isNull(context)) {
            throw new ConsistencyException("没有可用的上下文。");
        }
        // 将context序列化后与框架的信息统一起序列化
        String message = generatorMessage(invocation, retryPolicy);

        // 构建执行实体
        ExecutorRecord entity = buildEntity(retryPolicy, delayPolicy, context, message);

        // The insert must come first, because the id read next is taken from the entity after it
        // and then keys both the Mongo copy and the business context.
        executorRecordMapper.insertV2(entity);
        // 记录执行记录表id,之后重试用
        Long entityId = entity.getId();
        // Messages longer than MAX_MESSAGE_LENGTH characters are also written to Mongo asynchronously, keyed by
        // the new record id; shorter ones stay only in the record table.
        if (message.length() > ConsistencyConstant.MAX_MESSAGE_LENGTH) {
            // 异步将大数据存储到mongo
            asyncSaveBigMessageToMongo(executorRecordMongoRepo, entity, message, entityId);
        }
        // 加载业务方设置的上下文信息
        loadBusinessContext(entityId,retryPolicy);
    }



    /**
     * recordId is a primitive long, so a null entity id unboxes to a NullPointerException here.
     * With manageContext off, nothing is loaded.
     */
    private void loadBusinessContext(long recordId, RetryPolicy retryPolicy){
        if(retryPolicy.isManageContext()){
            BusinessContextSupport support =  BusinessContextSupport.getInstance();
            support.loadBusinessContextByRecordId(recordId);
        }
    }
}
