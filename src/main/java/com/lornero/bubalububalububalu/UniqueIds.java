package com.lornero.bubalububalububalu;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process. */
public final class UniqueIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() { }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
