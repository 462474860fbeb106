package com.jalnotor.tta.admin.common.actions;

/**
 * Both arguments pass straight to the base exception unchanged.
 */
public class NewSlaveIsMasterException extends CommandHostException {
    public NewSlaveIsMasterException(String p1, String p2) {
        super(p1, p2);
    }
}
