/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.jalnotor.tta.server.array.failover;

public class SubarraySKIDException extends Exception {

    public SubarraySKIDException(String exceptionString) {
            super(exceptionString);
    }
}
