package com.mivorio.dev822360.app1056216;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so no PendingIntent replaces another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
