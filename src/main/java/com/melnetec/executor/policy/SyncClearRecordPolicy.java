/*
 * Deletes a record at once: first the business context rows tied to the executor record id, then
 * the executor record itself. With the row gone, RetryPolicy.canRetry finds no record and returns
 * true.
 */
package com.melnetec.executor.policy;

import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.ExecuteRecordMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 同步清理记录
 *
 */
public class SyncClearRecordPolicy implements ClearRecordPolicy {

  private static final Logger log = LoggerFactory.getLogger(SyncClearRecordPolicy.class);
  @Autowired private ExecuteRecordMapper executeRecordMapper;
  @Autowired private BusinessContextRecordMapper businessContextRecordMapper;

  @Override
  public void processRecord(Long recordId) {
    log.info("同步清理策略:{}", recordId);
    businessContextRecordMapper.deleteByexecutorRecordId(recordId);
    executeRecordMapper.deleteById(recordId);
  }
}
