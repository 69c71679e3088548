/*
 * Checks the synchronous path through the annotated OrderService, reading rows of
 * t_executor_record by reference number after each call. Every test makes its reference unique
 * with System.nanoTime, so rows from earlier runs never match and queryForMap sees exactly one
 * row. The second test wraps a Shipper in a ProxyFactory with the library's advisor; because
 * Shipper implements Shipping, the proxy is a JDK interface proxy and the annotation sits only on
 * the interface method.
 */
package com.melnetec.executor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.melnetec.executor.annotation.EventualConsistency;
import com.melnetec.executor.example.ExampleApplication;
import com.melnetec.executor.example.OrderService;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 2 through the example application: the call is recorded, run, and a failure is kept for retry.
 */
@SpringBootTest(classes = ExampleApplication.class)
class SyncCallTest {

    @Autowired
    private OrderService orderService;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * Injected by type; the field name picks the bean if several Advisor beans exist.
     */
    @Autowired
    private Advisor consistencyAdvisor;

    public interface Shipping {
        /**
         * Shipper.ship carries no annotation, so the advisor can only find referenceNo here, on
         * the interface method.
         */
        @EventualConsistency(referenceNo = "#orderNo")
        void ship(String orderNo);
    }

    static class Shipper implements Shipping {
        @Override
        public void ship(String orderNo) {
        }
    }

    @Test
    void successIsDoneAndFailureIsKeptForRetry() {
        String orderNo = "ok-" + System.nanoTime();
        orderService.ship(orderNo);
        Map<String, Object> done = jdbcTemplate.queryForMap("select * from t_executor_record where referene_no = ?", orderNo);
        // message holds the arguments as a JSON array, e.g. ["ok-123"] for order ok-123, and
        // param_types the parameter class names.
        assertThat(done).containsEntry("status", "DONE").containsEntry("method_name", "ship")
                .containsEntry("param_types", "java.lang.String").containsEntry("message", "[\"" + orderNo + "\"]")
                .containsEntry("application_name", "consistency-example").containsEntry("active_profiles", "default")
                .containsEntry("executor_bean_name", "orderService").containsEntry("framework_version", 2);

        String failing = "fail-" + System.nanoTime();
        // next_execute_time must land after this point, set a second before the failing call.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);
        // The failure from the first try of a "fail" order does not reach the caller; the row
        // keeps status EXCEPTION and the thrown message.
        assertThatCode(() -> orderService.ship(failing)).doesNotThrowAnyException();
        Map<String, Object> failed = jdbcTemplate.queryForMap("select * from t_executor_record where referene_no = ?", failing);
        assertThat(failed).containsEntry("status", "EXCEPTION").containsEntry("last_throwable_msg", "carrier unavailable for " + failing);
        assertThat((Timestamp) failed.get("next_execute_time")).isAfter(before);
    }

    @Test
    void referenceNoOfAnInterfaceMethodBehindAJdkProxy() {
        // ProxyFactory takes the interfaces of the target, so getProxy returns a JDK proxy of
        // Shipping rather than a subclass of Shipper.
        ProxyFactory factory = new ProxyFactory(new Shipper());
        factory.addAdvisor(consistencyAdvisor);
        String orderNo = "iface-" + System.nanoTime();
        ((Shipping) factory.getProxy()).ship(orderNo);
        assertThat(jdbcTemplate.queryForMap("select * from t_executor_record where referene_no = ?", orderNo)).containsEntry("status", "DONE");
    }
}
