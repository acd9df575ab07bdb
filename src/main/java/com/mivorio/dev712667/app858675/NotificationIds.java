package com.mivorio.dev712667.app858675;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two PendingIntents of the app share one.
 */
final class NotificationIds {
    /**
     * Starts at 1; getAndIncrement gives concurrent callers distinct ids.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
