/*
 * Event reporting an exception from a container, holding it for listeners.
 */
package com.jalnotor.tta.server.webtop;

public class WebtopExceptionEvent extends WebtopEvent {
    Exception exception;

    public WebtopExceptionEvent(WebtopContainer src, Exception e) {
        super(src);
	exception = e;
    }

    public Exception getException() {
        return exception;
    }
}
