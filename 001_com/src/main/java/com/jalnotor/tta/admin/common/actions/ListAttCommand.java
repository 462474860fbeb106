package com.jalnotor.tta.admin.common.actions;

import javax.naming.directory.Attribute;

/**
 * Returns the given attribute of the named element.
 * 
 *  att <(attname)>
 */
public class ListAttCommand extends BaseCommand {
  public void execute() throws Exception {
    String name = dn.toString();
    // The result is null when the element lacks the attribute.
    Attribute thisAtt = ctx.getAttributes(name).get(attname);
    setResult(thisAtt);
    return;
  }

}
