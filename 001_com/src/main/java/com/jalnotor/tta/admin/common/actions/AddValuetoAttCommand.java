/*
 * Adds the values that makeAttributes prepares to the entry named by dn, using ADD_ATTRIBUTE.
 * makeAttributes runs before attributes is read.
 */
package com.jalnotor.tta.admin.common.actions;

import javax.naming.directory.DirContext;

public class AddValuetoAttCommand extends BaseCommand
{

  public void execute() throws Exception
  {
    String dnString = dn.toString();
    makeAttributes();
    ctx.modifyAttributes( dnString, DirContext.ADD_ATTRIBUTE, attributes );
  }

}
