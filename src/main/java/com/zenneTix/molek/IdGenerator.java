/*
 * Hands out increasing ints from a process-wide atomic counter that starts at 1, so two concurrent
 * calls get different codes.
 */
package com.zenneTix.molek;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two requests that differ only in their extras do not
 * replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * A code that no earlier call in this process returned.
     */
    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
