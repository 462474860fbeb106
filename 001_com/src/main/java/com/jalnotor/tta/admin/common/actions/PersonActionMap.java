/*
 * Builds the person command table: after the base setup it maps the validate, validate-attributes
 * and create actions to the person-specific command classes named by the three constants.
 */
package com.jalnotor.tta.admin.common.actions;

public class PersonActionMap extends BaseActionMap {

    public static final String PERSON_VALIDATE = "com.jalnotor.tta.admin.common.actions.PersonValidateObjectCommand";
    public static final String PERSON_VALIDATEATTS = "com.jalnotor.tta.admin.common.actions.PersonValidateAttributesCommand";
    public static final String PERSON_CREATE = "com.jalnotor.tta.admin.common.actions.PersonCreateCommand";

    public PersonActionMap() {
        super();
    }

    public void setUpCommands() {
        super.setUpCommands();
        commandTable.put(VALIDATE, new CommandObject(PERSON_VALIDATE, false));
        commandTable.put(VALIDATEATTS, new CommandObject(PERSON_VALIDATEATTS, false));
        commandTable.put(CREATE, new CommandObject(PERSON_CREATE, false));
    }

}
