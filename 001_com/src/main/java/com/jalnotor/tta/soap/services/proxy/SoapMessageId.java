package com.jalnotor.tta.soap.services.proxy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static object for getting unique message IDs.
 *
 */
public class SoapMessageId {

    /**
     * Starts at 0, so the first ID is 1. After Integer.MAX_VALUE it wraps to negative values.
     */
    private static final AtomicInteger baseId = new AtomicInteger();

    /**
     * Get the next numerical setting for SOAP messages.
     *
     * @return next ID
     */
    public static int getNextMessageId() {
        return baseId.incrementAndGet();
    }
}
