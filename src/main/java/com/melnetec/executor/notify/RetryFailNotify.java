/*
 * Spring service that raises an alert when an executor record has used up its retries. It formats
 * the record's id, executor name and message into one text and passes it, with the configured
 * token, to RetryFailUtil.
 */
package com.melnetec.executor.notify;

import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.util.RetryFailUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RetryFailNotify {
  @Value("${executor.notify.messageToken:null}")
  private String messageToken;

  /**
   * 默认用飞书进行报警,如果有其他实现需要自己写对应的通知方法
   *
   * @param entity 当前执行器实体
   * @return Boolean
   */
  public Boolean sendFeiShuWarn(ExecutorRecord entity) {
    if (StringUtils.isNotBlank(messageToken)) {
      String message =
          String.format(
              "ID为%s已达最大重试次数: 执行器名称为%s，message为%s",
              entity.getId(), entity.getExecutorName(), entity.getMessage());
      RetryFailUtil.retryFailAlert(message, messageToken);
    }
    // Returns true whether or not an alert went out, so callers cannot tell a skipped alert from a
    // sent one.
    return true;
  }
}
