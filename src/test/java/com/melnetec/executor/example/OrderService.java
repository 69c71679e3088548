package com.melnetec.executor.example;

import com.melnetec.executor.annotation.Delay;
import com.melnetec.executor.annotation.EventualConsistency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The example's service: shipping an order whose number starts with "fail" fails on its first try.
 */
@Service
public class OrderService {

    private final Set<String> tried = ConcurrentHashMap.newKeySet();

    @EventualConsistency(referenceNo = "#orderNo", delay = @Delay(delay = 1))
    public void ship(String orderNo) {
        // tried.add is true only the first time for an order number, so a "fail…" order throws
        // once and then ships on retry. This memory is per instance and is lost on restart.
        if (orderNo.startsWith("fail") && tried.add(orderNo)) {
            throw new IllegalStateException("carrier unavailable for " + orderNo);
        }
        System.out.println("Shipped order " + orderNo);
    }
}
