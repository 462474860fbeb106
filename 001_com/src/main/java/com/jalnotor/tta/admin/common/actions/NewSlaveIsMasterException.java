/*
 * Passes a caller-supplied message and offending host to its parent exception.
 */
package com.jalnotor.tta.admin.common.actions;

public class NewSlaveIsMasterException extends CommandHostException {
    public NewSlaveIsMasterException(String msg, String badhost) {
        super(msg, badhost);
    }
}
