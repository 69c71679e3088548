/*
 * Unchecked framework exception; only the message-only constructor prefixes its text with the
 * class name.
 */
package com.melnetec.executor.exception;

/**
 * 一致性框架异常
 **/
public class ConsistencyException extends RuntimeException {

    public ConsistencyException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ConsistencyException(String msg) {
        super("ConsistencyException："+msg);
    }
}
