/*
 * Keeps one process-wide atomic counter, so each next() call returns a new value from any thread,
 * starting at 1.
 */
package com.mivorio.dev844351.app983815;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct request code for each PendingIntent, so none replaces another.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
