package com.shizhuang.apm.client.sdk;

import com.shizhuang.apm.client.tracing.Span;

import java.util.UUID;

/**
 * Stand-in (stubs/) for the APM tracing agent, which is not rebuilt here: it only keeps a trace id
 * per thread, so the library's tracing calls run.
 */
public class ApmClientSdk {

    public static final ApmClientSdk TRACING = new ApmClientSdk();

    private final ThreadLocal<String> traceId = new ThreadLocal<>();

    public String getCurrentTraceId() {
        return traceId.get();
    }

    public Span createAndStartTrace(String name) {
        traceId.set(UUID.randomUUID().toString().replace("-", ""));
        return new Span(traceId::remove);
    }
}
