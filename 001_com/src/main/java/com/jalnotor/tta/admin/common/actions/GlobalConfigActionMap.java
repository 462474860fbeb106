package com.jalnotor.tta.admin.common.actions;

/**
 * Class GlobalConfigActionMap describes the Actionmap to be used to
 * process global config.
 */

public class GlobalConfigActionMap extends BaseActionMap {

    /** globalconfig specific commands */
    public static final String GLOBALCONFIG_MODIFYATTS = "com.jalnotor.tta.admin.common.actions.ArrayEditCommand";


    /**
     * Initialises the command table
     */
    public void setUpCommands() {
        // The base commands are registered first, so this entry replaces the base handler for
        // MODIFYATTS.
        super.setUpCommands();

        commandTable.put(MODIFYATTS, new BaseActionMap.CommandObject(
                GLOBALCONFIG_MODIFYATTS, false));

    }
}
