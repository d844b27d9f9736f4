package com.valvotia.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras are the same
 * PendingIntent, so every download-and-play request needs codes of its own; seeding from the clock
 * keeps them apart from the codes of an earlier run whose PendingIntents may still be pending.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
