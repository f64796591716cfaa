/*
 * Hands out 1, 2, 3 and so on from one process-wide counter; the atomic increment keeps two
 * threads from sharing a code.
 */
package com.Torravel.DjLaguDayakHaning;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes, so that intents which differ only in their extras are kept apart.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {}

    static int next() {
        return last.incrementAndGet();
    }
}
