package com.jalnotor.tta.admin.common.actions;

/**
 * This exception is thrown when a command is invoked to make a secondary the primary, but
 * the secondary host to be promoted is already primary.
 *
 */
public class NewMasterIsAlreadyMasterException extends CommandHostException {
    /**
     * Carries the host name to the base exception with a fixed message.
     */
    public NewMasterIsAlreadyMasterException(String pHost) {
        super("This host is already the primary server", pHost);
    }
}
