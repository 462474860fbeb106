/*
 * Adds an array member to the master's backup list at a position. It returns a Vector whose first
 * element is a status word such as "success", "repair" or "notinarray".
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.array.monitor.LocalArrayData;

import java.util.Arrays;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ArrayAddBackupPrimaryCommand extends ArrayBackupPrimaryCommand {

  private String m_secondary;
  private String m_position;

  public void setParams (Object[] params)
    throws Exception {
    // Fields are set only when exactly two params arrive. With any other count, m_secondary stays
    // null and execute answers "missingsecondary".
    if (params.length == 2) {
      m_secondary = (String)params[0];
      m_position = (String)params[1];
      // The keyword "first" is stored as "0"; "last" is kept as given.
      if (m_position.equalsIgnoreCase(ARG_FIRST)) {
        m_position = "0"; //The first position is 0.
      }
    }
  }

  public void execute() throws Exception {
    Vector v = new Vector();
    DirContext bl_ctx;
    Attributes attributes;
    String arrayMembers[];
    // An array state of 1 stops the command before any other check.
    if (LocalArrayData.getArrayState() == 1) {
      v.addElement("repair");
      this.setResult(v);
      return;
    }
    else if (m_secondary == null || m_secondary.equals("")) {
      v.addElement("missingsecondary");
      this.setResult(v);
      return;
    }

    // Any position other than "last" must parse as an int of 0 or more. For example, "-1" and
    // "abc" both yield "invalidposition".
    if (! m_position.equalsIgnoreCase(ARG_LAST)) {
      try {
        int pos = Integer.parseInt(m_position);
        if (pos < 0) {
          v.addElement(INVALID_POSITION);
          this.setResult(v);
          return;
        }
      }
      catch (NumberFormatException ignored) {
          v.addElement(INVALID_POSITION);
          this.setResult(v);
          return;
      }
    }

    arrayMembers = getArrayMembers();

    // The members are sorted so that Arrays.binarySearch gives a correct result.
    Arrays.sort(arrayMembers);

    // This membership match is case-sensitive, whereas the master comparison below ignores case.
    if (Arrays.binarySearch(arrayMembers,m_secondary) < 0) {
      v.addElement("notinarray");
      this.setResult(v);
      return;
    }
    String arrayMaster = getArrayMaster();
    try {
      if (! m_secondary.equalsIgnoreCase(arrayMaster) ) {
        bl_ctx = getBackuplistContext(getArrayMaster());
        attributes = new BasicAttributes();
        // For "last", no position attribute is written on the new backup list entry.
        if (!m_position.equalsIgnoreCase(ARG_LAST)) {
          attributes.put(POSITION_ATT,m_position);
        }
        attributes.put(OBJECTCLASS,GENERIC_OBJECTCLASS);
        bl_ctx.createSubcontext(m_secondary,attributes);
        v.addElement("success");
      }
      else {
        v.addElement("ismaster");
      }
    }
    catch (NamingException e) {
      // The failure result carries "failure" followed by the naming exception's message.
      v.addElement("failure");
      v.addElement(e.getMessage());
    }
    this.setResult(v);
  }
}
