package com.meltania.juz30quran;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras count as the
 * same, so each one gets a code of its own. The counter starts from the clock, so that codes of a
 * new process do not repeat those of PendingIntents that an earlier process left behind.
 */
public final class RequestCodes {
    private static final AtomicInteger counter =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodes() {
    }

    // a different non-negative int on every call
    public static int next() {
        return counter.getAndIncrement() & Integer.MAX_VALUE;
    }
}
