package com.jalnotor.tta.admin.common.actions;

/**
 * Thrown by a command when a named object is not in the directory.
 */
public class NoSuchObjectException extends CommandException {
	/**
	 * The message is the given text followed by ": " and the object's name.
	 */
	public NoSuchObjectException(String msg, String name) {
		super(msg + ": " + name);
	}
}
