/*
 * CommandException carrying a default sub-array message or a caller-supplied one.
 */
package com.jalnotor.tta.admin.common.actions;

public class SubArrayException
	extends
		CommandException {

	public SubArrayException () {
		super ("Node is in a sub-array");
	}

	public SubArrayException (String aMessage) {
		super (aMessage);
	}
}
