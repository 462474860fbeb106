/*
 * Holds the argument handling shared by the token cache commands. It splits a Tcl list of names
 * mixed with format and attributes options into an attribute array for an action map. The chosen
 * format and attribute list are kept on the instance for the subclass's output step.
 */
package com.jalnotor.tta.admin.jacl;

import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public abstract class TokencacheBaseCmd extends BaseNamingCmd {
    /**
     * Format and attributes are only overwritten when their keyword appears, so a later call on
     * the same instance without the keyword keeps the earlier value.
     */
    private String attributes = "";
    private String format = "Tree | SimpleText";

    public TokencacheBaseCmd(String cmdName) {
        super(cmdName + "failure");
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public String getAttributes() {
        return attributes;
    }

    /**
     * Expects exactly three words: the command, the option and name list, and the argument passed
     * to setupArgs. For example the list {format XML alice attributes uid bob} sets format to XML
     * and attributes to uid, and returns {"*configlist", ["alice","bob"]}.
     */
    protected Object[] getArguments(Interp interp, TclObject argsv[])
    throws TclException {

        if (argsv.length != 3) {
// Invalid number of arguments
            interp.setResult("wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }
        setupArgs(interp, argsv[2]);

        Object[] attList = new Object[2];
        attList[0] = "*configlist";
        int inList = TclList.getLength(interp, argsv[1]);
        Vector servList = new Vector();
        for (int i = 0; i < inList ; i++) {

            String frist = TclList.index(interp, argsv[1], i).toString();
            // A keyword last in the list has no value after it: an argument error.
            if ((frist.equals("format") || frist.equals("attributes")) && i + 1 >= inList) {
                interp.setResult("wrongnumberargserror");
                throw new TclException(TCL.ERROR);
            }
            if (frist.equals("format")) {
                format = TclList.index(interp, argsv[1], ++i).toString();
            } else if (frist.equals("attributes")) {
                attributes = TclList.index(interp, argsv[1], ++i).toString();
            } else {
                servList.addElement(TclList.index(interp, argsv[1], i).toString());
            }

        }
        String[] strServList = new String[servList.size() ] ;
        servList.copyInto(strServList);
        attList[1] = strServList;
        return attList;
    }

}
