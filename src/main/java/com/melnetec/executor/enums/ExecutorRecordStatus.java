package com.melnetec.executor.enums;

/**
 * 执行记录的执行结果状态
 **/
public enum ExecutorRecordStatus {
    /**
     * 初始化
     **/
    INIT,
    /**
     * 完成
     **/
    DONE,
    /**
     * 失败
     **/
    FAILED,
    /**
     * 取消
     **/
    ESCAPE,
    /**
     * 异常
     **/
    EXCEPTION
}
