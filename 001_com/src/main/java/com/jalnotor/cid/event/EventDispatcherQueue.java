/*
 * Queue that takes pushed dispatchers and fires them under a given policy.
 */
package com.jalnotor.cid.event;

public interface EventDispatcherQueue {

    void push(EventDispatcher dispatch);

    void fireEvents(EventDispatchPolicy policy);
}
