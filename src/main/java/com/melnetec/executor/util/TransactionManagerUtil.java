package com.melnetec.executor.util;

import java.sql.Connection;
import java.util.Objects;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 事务管理器工具类
 *
 */
public class TransactionManagerUtil {

    /**
     * Lazily built once and then shared by every caller; public, so outside code can replace it.
     */
    public static volatile DefaultTransactionDefinition def;

    public static Object obj = new Object();

    public static DefaultTransactionDefinition transactionDefinition() {
        // Double-checked creation under obj; def is volatile and assigned only once set up, so no
        // thread sees it before its isolation and propagation are set.
        if (Objects.isNull(def)) {
            synchronized (obj) {
                if (Objects.isNull(def)) {
                    DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
                    // 设置事务隔离级别
                    definition.setIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
                    // 设置事务传播级别
                    definition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
                    def = definition;
                }
            }
        }
        return def;
    }
}
