/*
 * Strategy that clears one executor record, given its id.
 */
package com.melnetec.executor.policy;

public interface ClearRecordPolicy {
  /**
   * 单个任务执行器清理任务记录,当前暂定同步任务不需要进行异步处理,并且也处理不了.时间延时还是要根据其他的任务才能进行异步
   *
   * @param recordId
   */
  void processRecord(Long recordId);
}
