/*
 * Callback receiving each line a native process writes to stderr.
 */
package com.jalnotor.tta.server.printing;

public interface NativeErrorResponder {

    public void respond(String errMsg);
}
