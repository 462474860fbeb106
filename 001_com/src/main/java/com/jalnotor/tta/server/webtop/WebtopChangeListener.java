/*
 * Callback for a container's change events and exception events.
 */
package com.jalnotor.tta.server.webtop;

public interface WebtopChangeListener {
    public void webtopChanged(WebtopChangeEvent wce);
    public void exceptionThrown(WebtopExceptionEvent wee);
}
