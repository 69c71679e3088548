package com.shizhuang.apm.client.tracing;

/**
 * Stand-in (stubs/) for the APM tracing agent's span: finishing it ends the trace it started on
 * this thread.
 */
public class Span {

    private final Runnable onFinish;

    public Span(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    public void finish() {
        onFinish.run();
    }
}
