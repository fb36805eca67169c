package com.rennonor.lagureggae.terbaruoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that PendingIntents made for different tracks stay apart. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
