/*
 * Maps the create action to CharAppCreateCommand on top of the inherited command table.
 */
package com.jalnotor.tta.admin.common.actions;

public class CharAppActionMap extends ApplicationActionMap {

	public static final String CHAR_APP_CREATE = "com.jalnotor.tta.admin.common.actions.CharAppCreateCommand";

	public void setUpCommands() {
		// Runs first so the put below overrides the inherited CREATE entry.
		super.setUpCommands();
		commandTable.put(CREATE, new CommandObject(CHAR_APP_CREATE, false));
	}

}
