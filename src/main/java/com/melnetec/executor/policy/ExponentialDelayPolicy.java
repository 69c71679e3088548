package com.melnetec.executor.policy;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;

public class ExponentialDelayPolicy implements DelayPolicy{


    public static final long DEFAULT_INITIAL_INTERVAL = 2;

    public static final int DEFAULT_MULTIPLIER = 3;

    public static final long DEFAULT_MAX_INTERVAL = 86400;

    private volatile long initialInterval = DEFAULT_INITIAL_INTERVAL;

    private volatile int multiplier = DEFAULT_MULTIPLIER;

    private volatile long maxInterval = DEFAULT_MAX_INTERVAL;

    /**
     * Set the maximum value to apply to any single back off interval.
     *
     * @param maxInterval the maximum value (default 86400)
     */
    public void setMaxInterval(long maxInterval) {
        this.maxInterval = maxInterval;
    }

    public long getMaxInterval() {
        return maxInterval;
    }

    /**
     * The exponent applied to (initialInterval + retry count) to generate the next back off interval.
     *
     * @param multiplier the value to set (default 3)
     */
    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getMultiplier() {
        return multiplier;
    }

    /**
     * The initial interval base.
     *
     * @param initialInterval the value to set (default 2)
     */
    public void setInitialInterval(long initialInterval) {
        this.initialInterval = initialInterval;
    }

    public long getInitialInterval() {
        return initialInterval;
    }

    @Override
    public Long nextTime() {
        // Reads the retry count from the thread's registered context, so that context must be
        // registered before this is called.
        ConsistencyContext context = ConsistencyContextHolder.getContext();
        // Delay is (initialInterval + retryCounts) ^ multiplier; with defaults, retry 0 gives 2^3
        // = 8 and retry 3 gives 5^3 = 125.
        Double pow = Math.pow(this.initialInterval + context.getRetryCounts(), this.multiplier);
        // Capped at maxInterval (default 86400), reached with defaults once the base exceeds 44
        // (45^3 = 91125).
        return pow > maxInterval ? maxInterval : pow.longValue();
    }

}
