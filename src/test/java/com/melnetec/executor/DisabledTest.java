/*
 * Checks that with the system property consistency.load=false the annotated OrderService.ship runs
 * as an ordinary call: its exception reaches the caller and no record row is written.
 */
package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.example.OrderService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 1: -Dconsistency.load=false leaves the library out; an annotated method is a plain call.
 */
@SpringBootTest(classes = ExampleApplication.class)
class DisabledTest {

    static {
        // Set in a static block so it is in place before Spring builds the context for this class.
        System.setProperty("consistency.load", "false");
    }

    @Autowired
    private OrderService orderService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void annotatedMethodRunsAsPlainCallWithoutRecord() {
        // The nanoTime suffix keeps this key apart from rows other tests left.
        String orderNo = "fail-disabled-" + System.nanoTime();
        assertThatThrownBy(() -> orderService.ship(orderNo)).isInstanceOf(IllegalStateException.class);
        assertThat(jdbcTemplate.queryForObject("select count(*) from t_executor_record where referene_no = ?", Long.class, orderNo)).isZero();
    }
}
