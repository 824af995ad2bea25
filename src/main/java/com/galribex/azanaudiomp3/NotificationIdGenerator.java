package com.galribex.azanaudiomp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are distinct for the life of the process, for notifications and PendingIntent
 * request codes.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private NotificationIdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
