/*
 * Gives out increasing request codes from one counter shared by the whole process.
 */
package com.evsalix.mpokoratombejuly;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents made with them never match an earlier one.
 */
public final class RequestCodes {
    /**
     * The counter starts at 1000, so the first code is 1001. incrementAndGet keeps codes distinct
     * even when several threads ask at once.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
