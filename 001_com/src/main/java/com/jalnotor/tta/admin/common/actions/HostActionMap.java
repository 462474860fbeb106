/*
 * Action map for hosts that maps the create and validate keys to their command classes.
 */
package com.jalnotor.tta.admin.common.actions;

public class HostActionMap extends BaseActionMap {

	public static final String HOST_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
	public static final String HOST_VALIDATE = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";

	/**
	 * The base entries are loaded first so these two puts replace any base entries under the same
	 * keys.
	 */
	public void setUpCommands() {

		super.setUpCommands();

		commandTable.put(CREATE, new BaseActionMap.CommandObject(
				HOST_CREATE, false));
		
		commandTable.put(VALIDATE, new BaseActionMap.CommandObject(
				HOST_VALIDATE, false));
		
	}
}
