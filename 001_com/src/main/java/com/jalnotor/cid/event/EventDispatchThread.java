package com.jalnotor.cid.event;

/**
 * EventDispatchThread: used only to identify a thread
 * that dispatches events.
 *
 */
public class EventDispatchThread extends Thread {

    /**
     * Marks a thread as one that dispatches events.
     */
    public EventDispatchThread(ThreadGroup tg, Runnable runnable, String name) {
        super(tg, runnable, name);
    }
}
