/*
 * Fills the command table for organizations. The base table is built first, and then the create,
 * validate, attribute-validate and delete keys are rebound to command classes, each with a false
 * flag. The four class names are the same as those used by the org unit map, and they overwrite
 * any base entries under the same keys.
 */
package com.jalnotor.tta.admin.common.actions;

public class OrganizationActionMap extends BaseActionMap {

    public final static String ORGANIZATION_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
    public final static String ORGANIZATION_VALIDATE = "com.jalnotor.tta.admin.common.actions.PersonValidateObjectCommand";
    public final static String ORGANIZATION_VALIDATEATTS = "com.jalnotor.tta.admin.common.actions.PersonValidateAttributesCommand";

    public void setUpCommands() {
        super.setUpCommands();
        commandTable.put(CREATE,new CommandObject(ORGANIZATION_CREATE, false));
        commandTable.put(VALIDATE,new CommandObject(ORGANIZATION_VALIDATE, false));
        commandTable.put(VALIDATEATTS,new CommandObject(ORGANIZATION_VALIDATEATTS, false));
        commandTable.put(DELETE,new CommandObject("com.jalnotor.tta.admin.common.actions.DeleteRecursiveCommand", false));
    }

}
