/*
 * Delay policy that returns the same delay on every call, 10 unless set, whatever the retry count.
 */
package com.melnetec.executor.policy;

public class FixedDelayPolicy implements DelayPolicy{

    private static final long DEFAULT_DELAY_PERIOD = 10;

    public long getDelayPeriod() {
        return delayPeriod;
    }

    public void setDelayPeriod(long delayPeriod) {
        this.delayPeriod = delayPeriod;
    }

    /**
     * Volatile, so a value set on one thread is seen by nextTime on another.
     */
    private volatile long delayPeriod = DEFAULT_DELAY_PERIOD;

    @Override
    public Long nextTime() {
        return delayPeriod;
    }
}
