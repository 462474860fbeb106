package com.jalnotor.tta.admin.common.actions;

import javax.naming.NamingEnumeration;

/**
 * List the subtrees of the given element. We currently don't bother with
 * extra arguments.
 * 
 *  name <(name)> 
 */
public class ListContextCommand extends BaseCommand {
  public void execute() throws Exception {
    // list the named element, or the context itself if no name was given
    NamingEnumeration searchins;
    // A null dn lists the context itself.
    if (dn != null) {
      String name = dn.toString();
      searchins = ctx.list(name);
    } else {
      searchins = ctx.list("");
    }

    setResult(searchins);
    return;
  }
}
