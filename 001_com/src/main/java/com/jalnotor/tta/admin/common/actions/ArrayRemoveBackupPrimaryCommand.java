/*
 * Removes one backup from the primary's backup list, or the whole list when given "all", and
 * stores the outcome as the command result. setParams must supply exactly one argument before
 * execute runs.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.array.monitor.LocalArrayData;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * The command object for removing a single backup from the backup list on the primary.
 */

public class ArrayRemoveBackupPrimaryCommand extends ArrayBackupPrimaryCommand {
  private String secondary;

  public void setParams(Object[] targs) throws Exception {
    if (targs.length == 1) {
      this.secondary = (String) targs[0];
    }
  }

  @Override
  public void execute() throws Exception {

    Vector results = new Vector();

    // array state 1 means the array is being repaired
    if (LocalArrayData.getArrayState() == 1) {
      results.addElement("repair");
    } else if (secondary == null || secondary.equals("")) {
      results.addElement("missingsecondary");
    } else {
      try {
        DirContext ctx = getBackuplistContext(getArrayMaster());
        // "all" in any case becomes the empty name, so destroySubcontext acts on the backup list
        // context itself rather than on one child.
        if (secondary.equalsIgnoreCase("all")) {
          secondary = "";
        }
        ctx.destroySubcontext(secondary);
        results.addElement("success");
      } catch (NamingException e) {
        results.addElement("failure");
        results.addElement(e.getMessage());
      }
    }

    setResult(results);
  }
}
