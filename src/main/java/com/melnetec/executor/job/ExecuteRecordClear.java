/*
 * Deletes one batch of old execution records per run, guarded by a Redis key so that only one
 * instance sharing the key works at a time. run sets the key with a 10-second expiry and fetches
 * up to numLines4EachFetch records through ExecuteRecordMapper. For each record it removes the
 * Mongo copy of its message when the record itself holds none, then the record row, then its
 * business context rows.
 */
package com.melnetec.executor.job;

import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMongoRepo;
import com.melnetec.executor.dal.entity.ExecutorRecord;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ExecuteRecordClear implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(ExecuteRecordClear.class);

    private ExecuteRecordMongoRepo executorRecordMongoRepo;
    private ExecuteRecordMapper executorRecordMapper;
    private StringRedisTemplate stringRedisTemplate;

    private BusinessContextRecordMapper businessContextRecordMapper;

    private String key;
    private int numLines4EachFetch;
    private int previousDay;

    @Override
    public void run() {
        // setIfAbsent fails while another run holds the key, and this run then does nothing. The
        // 10-second expiry frees the key even if the holder dies before reaching its finally
        // block.
        boolean setSuccess = stringRedisTemplate.opsForValue().setIfAbsent(key, System.currentTimeMillis()+"", 10, TimeUnit.SECONDS);
        if (!setSuccess){
            return;
        }
        try{
            List<ExecutorRecord> list = this.executorRecordMapper.getDoneExecuteRecordByPreviousDay(previousDay,numLines4EachFetch);
            if(CollectionUtils.isEmpty(list)) {
                log.info("getDoneExecuteRecordByPreviousDay no executeRecord found...");
                return;
            }
            for(ExecutorRecord recordEntity : list){
                // An empty message means the payload was kept in Mongo under executorName_id, e.g.
                // "orderExecutor_42". The retry code reads it back with the same key, so only in
                // that case is there a Mongo document to remove.
                if(StringUtils.isEmpty(recordEntity.getMessage())){
                    this.executorRecordMongoRepo.delete(recordEntity.getExecutorName()+"_"+recordEntity.getId());
                }
                this.executorRecordMapper.deleteById(recordEntity.getId());
                this.businessContextRecordMapper.deleteByexecutorRecordId(recordEntity.getId());
            }
        }catch (Exception e){
            log.error("ExecuteRecordClear error",e);
        }finally {
            // Reached only after the key was won, because the early return above sits outside the
            // try. Errors are logged rather than rethrown, so the scheduled executor keeps calling
            // run.
            stringRedisTemplate.delete(key);
        }
    }

    public ExecuteRecordClear(final ExecuteRecordMongoRepo executorRecordMongoRepo,
                              final ExecuteRecordMapper executorRecordMapper,
                              final StringRedisTemplate stringRedisTemplate,
                              final BusinessContextRecordMapper businessContextRecordMapper,
                              final String key,
                              final int numLines4EachFetch,
                              final int previousDay) {
        this.executorRecordMongoRepo = executorRecordMongoRepo;
        this.executorRecordMapper = executorRecordMapper;
        this.stringRedisTemplate = stringRedisTemplate;
        this.businessContextRecordMapper = businessContextRecordMapper;
        this.key = key;
        this.numLines4EachFetch = numLines4EachFetch;
        this.previousDay = previousDay;

    }
}
