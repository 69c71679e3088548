/*
 * Archives a finished record by setting its status to DONE in place rather than deleting it. The
 * row remains, so RetryPolicy.canRetry finds it DONE and refuses further retries for that id.
 */
package com.melnetec.executor.policy;

import com.melnetec.executor.dal.ExecuteRecordMapper;
import com.melnetec.executor.enums.ExecutorRecordStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ScheduleClearRecordPolicy implements ClearRecordPolicy {

  private static final Logger log = LoggerFactory.getLogger(ScheduleClearRecordPolicy.class);
  /**
   * Field injection only takes effect when the Spring container creates the instance.
   */
  @Autowired private ExecuteRecordMapper executeRecordMapper;

  @Override
  public void processRecord(Long recordId) {
    log.info("定时执行归档策略:{}", recordId);
    executeRecordMapper.updateStatusById(recordId, ExecutorRecordStatus.DONE);
  }
}
