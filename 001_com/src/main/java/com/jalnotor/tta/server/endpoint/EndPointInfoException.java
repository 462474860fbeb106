package com.jalnotor.tta.server.endpoint;

/**
 * Thrown when an endpoint cannot be determined.
 *
 */
public class EndPointInfoException extends Exception {

    /**
     * Checked, so callers must handle the case where no endpoint can be built.
     */
    public EndPointInfoException(String msg) {
        super(msg);
    }
}
