/*
 * Reports failure to identify the primary server, with a fixed message.
 */
package com.jalnotor.tta.admin.common.actions;

public class CannotDetermineMasterException extends CommandException {
	public CannotDetermineMasterException() {
		super("Cannot determine the primary server");
	}
}
