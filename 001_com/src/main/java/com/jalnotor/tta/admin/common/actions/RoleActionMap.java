/*
 * Extends the base action table so that the VALIDATE and CREATE actions for roles run the named
 * command classes, each registered with false.
 */
package com.jalnotor.tta.admin.common.actions;

public class RoleActionMap extends BaseActionMap {

	public static final String ROLE_VALIDATE      = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";
	public static final String ROLE_CREATE        = "com.jalnotor.tta.admin.common.actions.CreateCommand";

	public void setUpCommands() {
		// The base entries go in first, so these two puts replace any base entries for the same
		// keys.
		super.setUpCommands();
		commandTable.put(VALIDATE, new CommandObject(ROLE_VALIDATE,false));
		commandTable.put(CREATE, new CommandObject(ROLE_CREATE,false));
	}

}
