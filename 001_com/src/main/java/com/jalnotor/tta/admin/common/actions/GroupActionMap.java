package com.jalnotor.tta.admin.common.actions;

/**
 * Class GroupActionMap describes the Actionmap to be used to
 * process group objects.
 */

public class GroupActionMap extends BaseActionMap {

	public static final String GROUP_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
	public static final String GROUP_VALIDATE = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";

	/**
	 * Initialises the command table
	 */
	public void setUpCommands() {

		// Base setup runs first; the puts below then override CREATE and VALIDATE.
		super.setUpCommands();

		commandTable.put(CREATE, new BaseActionMap.CommandObject(
				GROUP_CREATE, false));

		commandTable.put(VALIDATE, new BaseActionMap.CommandObject(
				GROUP_VALIDATE, false));

	}
}
