/*
 * Removes from the object at dn the attributes built by makeAttributes, using a single
 * REMOVE_ATTRIBUTE modification.
 */
package com.jalnotor.tta.admin.common.actions;

import javax.naming.directory.DirContext;

public class RemoveValuefromAttCommand extends BaseCommand {

    public void execute() throws Exception {
        String dname = dn.toString();

        makeAttributes();

        ctx.modifyAttributes(dname, DirContext.REMOVE_ATTRIBUTE, attributes);
    }

}
