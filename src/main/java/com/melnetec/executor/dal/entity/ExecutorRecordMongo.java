/*
 * Holds a record's message under a key that joins executor name and id, e.g. "old_7".
 */
package com.melnetec.executor.dal.entity;

import java.util.Date;

import lombok.Data;

/**
 * 超长参数消息，按 executorName_id 存于MongoDB
 */
@Data
public class ExecutorRecordMongo {

    // executorName_id
    private String key;
    private String message;
    private String executorName;
    private Date createTime;
}
