/*
 * One constant, NEW, carrying version number 2, read through getVersion().
 */
package com.melnetec.executor.enums;

/**
 * 框架版本：注解方式写入的记录为新版本
 */
public enum FrameworkVersionEnum {

    NEW(2);

    private final int version;

    FrameworkVersionEnum(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
