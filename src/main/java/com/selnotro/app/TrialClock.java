/*
 * Computes the milliseconds left in a 14-day trial, never negative.
 */
package com.selnotro.app;

/** Pure local trial expiry arithmetic. */
public final class TrialClock {
    public static final long LENGTH = 14L * 24 * 60 * 60 * 1000;
    public static long remaining(long startedAt, long now) {
        // A zero or negative start counts as expired.
        if (startedAt <= 0) return 0;
        long expiresAt = startedAt + LENGTH;
        return Math.max(0, expiresAt - now);
    }
}
