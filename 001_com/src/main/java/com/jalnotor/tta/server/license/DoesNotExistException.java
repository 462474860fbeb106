/*
 * Checked exception with an optional message and no other state.
 */
package com.jalnotor.tta.server.license;

public class DoesNotExistException extends Exception
{
    public DoesNotExistException() {
    }
    public DoesNotExistException(String msg) {
        super(msg);
    }
}
