/*
 * Extends the person command table with a delete action mapped to DeleteCommand.
 */
package com.jalnotor.tta.admin.common.actions;

public class ProfileActionMap extends PersonActionMap {

    public ProfileActionMap() {
        super();
    }

    public void setUpCommands() {
        super.setUpCommands();
        commandTable.put(DELETE, new CommandObject("com.jalnotor.tta.admin.common.actions.DeleteCommand", false));
    }
}
