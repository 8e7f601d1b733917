package com.SoldeDex.andapps17;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids for PendingIntent request codes. Seeded from the clock, so that ids do not repeat
 * after a restart of the app.
 */
public final class IdGenerator {

    /**
     * The cast keeps the low 32 bits of the millisecond time, so the seed and the ids may be
     * negative.
     */
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
