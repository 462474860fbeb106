/*
 * Checked exception raised when a websocket token cannot be issued or accepted.
 */
package com.jalnotor.tta.server.websocket;

@SuppressWarnings("serial")
public class InvalidTokenException extends Exception {

    public InvalidTokenException(final String message) {
        super(message);
    }

}
