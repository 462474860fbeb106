/*
 * Signals a host that is not its own master; passes a fixed message and the host.
 */
package com.jalnotor.tta.admin.common.actions;

public class NewMasterIsNotOwnMasterException extends CommandHostException {
    public NewMasterIsNotOwnMasterException(String pHost) {
        super("New master must be its own master", pHost);
    }
}
