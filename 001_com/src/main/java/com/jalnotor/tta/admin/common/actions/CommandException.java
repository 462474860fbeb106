/*
 * Base checked exception for command failures, carrying only a message.
 */
package com.jalnotor.tta.admin.common.actions;

public class CommandException extends Exception {
	public CommandException(String msg) {
		super(msg);
	}
}
