package com.jalnotor.tta.admin.common.actions;

/**
 * This exception is thrown when a command is invoked to add a secondary to the list, but
 * the secondary host to be added is already in the list.
 *
 */
public class NewSlaveIsInArrayException extends CommandHostException {
    /**
     * Both arguments pass straight to the base exception unchanged.
     */
    public NewSlaveIsInArrayException(String msg, String badhost) {
        super(msg, badhost);
    }
}
