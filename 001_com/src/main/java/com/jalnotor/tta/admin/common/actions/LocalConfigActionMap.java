package com.jalnotor.tta.admin.common.actions;

/**
 * The base table is filled first so the entry below overrides the shared MODIFYATTS command with
 * the config-edit command.
 */
public class LocalConfigActionMap extends BaseActionMap {
  public static final String LOCALCONFIG_MODIFYATTS      = "com.jalnotor.tta.admin.common.actions.ConfigEditCommand";



  // registers each command name with a single object
  // which the factory will use to instantiate a fresh
  // command object for every command execution.

  public void setUpCommands() {
    // first the basic set...
    super.setUpCommands(); 

    // and now the bits specialised to this:
    commandTable.put(MODIFYATTS,      new CommandObject(LOCALCONFIG_MODIFYATTS,false));
  }
}
