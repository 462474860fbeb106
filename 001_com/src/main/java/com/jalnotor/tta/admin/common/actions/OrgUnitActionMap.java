/*
 * Fills the command table for organizational units. The base table is built first, and then the
 * create, validate, attribute-validate and delete keys are bound to named command classes, each
 * with a false flag. Because super runs first, these four entries replace any base entries under
 * the same keys.
 */
package com.jalnotor.tta.admin.common.actions;

public class OrgUnitActionMap extends BaseActionMap {

    public final static String ORGUNIT_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
    public final static String ORGUNIT_VALIDATE = "com.jalnotor.tta.admin.common.actions.PersonValidateObjectCommand";
    public final static String ORGUNIT_VALIDATEATTS = "com.jalnotor.tta.admin.common.actions.PersonValidateAttributesCommand";

    public void setUpCommands() {
        super.setUpCommands();
        commandTable.put(CREATE,new CommandObject(ORGUNIT_CREATE, false));
        commandTable.put(VALIDATE,new CommandObject(ORGUNIT_VALIDATE, false));
        commandTable.put(VALIDATEATTS,new CommandObject(ORGUNIT_VALIDATEATTS, false));
        commandTable.put(DELETE,new CommandObject("com.jalnotor.tta.admin.common.actions.DeleteRecursiveCommand", false));
    }

}
