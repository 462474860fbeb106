/*
 * Holds one listener, passed to adaptors for registration and removal.
 */
package com.jalnotor.cid.event;

import java.util.EventListener;

public class ListenerInfo {

    public EventListener listener;

    public ListenerInfo(EventListener listener) {
        this.listener = listener;
    }

}
