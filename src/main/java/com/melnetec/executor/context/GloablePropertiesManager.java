/*
 * Holds process-wide settings in static fields. The application name is set either eagerly from
 * @EnableConsistency at import time or lazily on the first read from spring.application.name, and
 * the clear policy is read from the Environment on every call.
 */
package com.melnetec.executor.context;

import com.melnetec.executor.enums.ClearRecordPolicyEnum;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;

import org.springframework.core.env.Environment;

/**
 * 全局属性管理
 * 
 */
public class GloablePropertiesManager {

    private static GlobalProperties globalProperties;

    /**
     * Volatile so the lazy check in getApplicationName sees a value set by another thread.
     */
    private static volatile boolean setPropertiesFlag = false;


    public synchronized static void setApplicationName(String applicationName) {
       if(globalProperties == null) {
           globalProperties = new GlobalProperties(applicationName);
       }else {
           globalProperties.setApplicationName(applicationName);
       }
       setPropertiesFlag = true;
    }


    public static String getApplicationName(){
        // The check is not synchronized, so two threads may both fall back at once; both then
        // write the same property value.
        if(!setPropertiesFlag) {
            // Needs the application context to be available, so this first read must happen after
            // the context has started.
            Environment environment = AsyncExecutorApplicationContentUtil.getBean(Environment.class);
            String springName = environment.getProperty("spring.application.name");
            // If spring.application.name is unset the stored name is null, and later calls return
            // null rather than "".
            setApplicationName(springName);
            setPropertiesFlag = true;
        }
        return globalProperties != null ? globalProperties.getApplicationName() : "";
    }

    /**
     * 获取记录删除策略
     */
    public static ClearRecordPolicyEnum getClearPolicy(){
        // Not cached: a missing or unrecognised executor.clear.policy value yields
        // SCHEDULE_CLEAR_RECORD, otherwise the enum constant of that exact name.
        Environment environment = AsyncExecutorApplicationContentUtil.getBean(Environment.class);
        String clearPolicy = environment.getProperty("executor.clear.policy");
        if(!ClearRecordPolicyEnum.checkClearRecordPolicy(clearPolicy)){
            return ClearRecordPolicyEnum.SCHEDULE_CLEAR_RECORD;
        }
        return ClearRecordPolicyEnum.valueOf(clearPolicy);
    }

    /**
     * A mutable holder, created once under the synchronized setter and updated in place
     * afterwards.
     */
    private static class GlobalProperties {

        private String applicationName;

        public GlobalProperties(String applicationName) {
            this.applicationName = applicationName;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }
    }
}
