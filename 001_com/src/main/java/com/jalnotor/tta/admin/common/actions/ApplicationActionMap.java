/*
 * Starts from the base command set, then puts its own classes under the CREATE and VALIDATE keys.
 */
package com.jalnotor.tta.admin.common.actions;

public class ApplicationActionMap extends BaseActionMap {

  public final static String APP_VALIDATE = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";
  public final static String APP_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";

  public void setUpCommands() {
    // The base commands are set up first, so these two puts come after the base entries for the
    // same keys.
    super.setUpCommands();

    commandTable.put(CREATE, new CommandObject(APP_CREATE, false));
    commandTable.put(VALIDATE, new CommandObject(APP_VALIDATE, false));
  }

}
