package com.obmerel.ranatbasem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two of them are
 * taken for the same.
 */
public final class RequestCodes {

    /**
     * Starts from the clock (in seconds) so that codes also differ from those handed out before the
     * process last started, whose PendingIntents the system may still hold.
     */
    private static final AtomicInteger lastCode = new AtomicInteger( (int) ( System.currentTimeMillis() / 1000L ) );

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
