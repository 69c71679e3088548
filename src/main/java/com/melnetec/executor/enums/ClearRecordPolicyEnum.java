/*
 * Lists the ways execution records can be cleared, each with a code string, and checks whether a
 * configured policy name matches one of the constants.
 */
package com.melnetec.executor.enums;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清除执行记录的策略
 **/
public enum ClearRecordPolicyEnum {
    /**
     * 同步清除记录策略
     **/
    SYNC_CLEAR_RECORD("syncClearRecordPolicy"),

    /**
     * 定时任务清除记录政策
     **/
    SCHEDULE_CLEAR_RECORD("scheduleClearRecordPolicy"),
    NUll("");

    private static final Logger log = LoggerFactory.getLogger(ClearRecordPolicyEnum.class);

    ClearRecordPolicyEnum(String code){
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    String code;

    /**
     * Matching uses the constant names, not their codes, so "SYNC_CLEAR_RECORD" returns true while
     * "syncClearRecordPolicy" logs a warning and returns false; null or blank input returns false
     * without a warning.
     */
    public static boolean checkClearRecordPolicy(String policyName){
        if(StringUtils.isBlank(policyName)){
            return false;
        }

        ClearRecordPolicyEnum[] values = values();
        for(ClearRecordPolicyEnum value:values){
            if(value.name().equals(policyName)){
                return true;
            }
        }
        log.warn("配置全局的一致性框架值错误，ark:[executor.clear.policy]：参考枚举类：ClearRecordPolicyEnum");
        return false;
    }
}
