/*
 * Picks up execution records whose retry time has passed and hands each one to its executor for
 * another attempt. run takes a Redis key with a 10-second expiry and fetches up to
 * numLines4EachFetch records due at the current time. It restores a message kept in Mongo when the
 * record has none, then calls doRetry on the Executor bean named by the record.
 */
package com.melnetec.executor.job;

import com.melnetec.executor.Executor;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.dal.entity.ExecutorRecordMongo;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;
import com.melnetec.executor.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ExecuteRecordRetry implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(ExecuteRecordRetry.class);

    private ExecuteRecordMongoRepo executorRecordMongoRepo;
    private ExecuteRecordMapper executorRecordMapper;
    private StringRedisTemplate stringRedisTemplate;
    private String key;
    private int numLines4EachFetch;

    @Override
    public void run() {
        // Declared before the try so the finally block can tell whether this run owns the key.
        boolean setSuccess = false;
        try{
            setSuccess = stringRedisTemplate.opsForValue().setIfAbsent(key, System.currentTimeMillis()+"", 10, TimeUnit.SECONDS);
            if (!setSuccess){
                return;
            }
            // The current time is passed as a formatted string; the mapper's query decides which
            // records count as timed out.
            List<ExecutorRecord> list = this.executorRecordMapper.getTimeoutInitMessageRecordList(DateUtils.formatDateTime(new Date()),numLines4EachFetch);
            if(CollectionUtils.isEmpty(list)) {
                if(log.isDebugEnabled()) {
                    log.debug("getNextTimeExecuteMessageRecordList no TimeoutMessageRecord found...");
                }
                return;
            }
            for(ExecutorRecord recordEntity : list){
                // An empty message means the payload lives in Mongo under executorName_id. If that
                // document is missing, the record is retried with its empty message.
                if(StringUtils.isEmpty(recordEntity.getMessage())){
                    ExecutorRecordMongo pinkMessageMongo = this.executorRecordMongoRepo.selectOne(recordEntity.getExecutorName()+"_"+recordEntity.getId());
                    if(Objects.nonNull(pinkMessageMongo)){
                        recordEntity.setMessage(pinkMessageMongo.getMessage());
                    }
                }
                // Caught per record, so one failing executor does not stop the rest of the batch.
                try {
                    AsyncExecutorApplicationContentUtil.getBean(recordEntity.getExecutorBeanName(),Executor.class).doRetry(recordEntity);
                } catch (Exception e) {
                    log.error("id:{}重试异常,异常原因:{}",recordEntity.getId(),e);
                }
            }
        }finally {
            // Deleting only when this run won the key keeps a losing run from removing another
            // instance's key.
            if (setSuccess){
                stringRedisTemplate.delete(key);
            }
        }

    }

    public ExecuteRecordRetry(final ExecuteRecordMongoRepo executorRecordMongoRepo, final ExecuteRecordMapper executorRecordMapper, final StringRedisTemplate stringRedisTemplate,
                              final String key, final int numLines4EachFetch) {
        this.executorRecordMongoRepo = executorRecordMongoRepo;
        this.executorRecordMapper = executorRecordMapper;
        this.stringRedisTemplate = stringRedisTemplate;
        this.key = key;
        this.numLines4EachFetch = numLines4EachFetch;
    }
}
