package com.sun.jndi.internal.onc.rpc;

import java.io.IOException;

/**
 * Thrown when an RPC call gets no reply within its time and retries.
 */
public class TimeoutException extends IOException {
    public TimeoutException(String msg) {
        super(msg);
    }
}
