/*
 * Data holder for one named context object whose properties are kept as a JSON string; Lombok
 * @Data generates its accessors, equals and hashCode.
 */
package com.melnetec.executor.dal.entity;

import lombok.Data;

@Data
public class BusinessContextRecord {

    private Long id;
    // 关联任务记录表
    private Long executorRecordId;
    // 上下文名称
    private String contextName;
    // 对象属性 Json化
    private String contextJsonStr;
}
