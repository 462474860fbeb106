/*
 * Removes attribute values from a directory entry. It passes the elements of a Tcl list, followed
 * by the root naming context, to the remove-values action of the action map for the root object
 * type. The outcome is reported as a Tcl result key.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

public class RemoveValuefromAttCmd extends BaseCmd
{
  public static final String INITIAL_CONTEXT = "";

  public static final String REMOVE_FAILED = "removefailederror";
  public static final String ATT_REMOVED = "attremovedmsg";

  private static final String FAILED =
    "RemoveValuefromAtt.Failed";

  public void cmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[]) throws tcl.lang.TclException
  {
    // A wrong argument count sets the error key but returns normally rather than raising a Tcl
    // error.
    if (argv.length != 3) {
      interp.setResult("wrongnumberargserror");
      return;
    }

    setupArgs(interp, argv[2]);

    int attArgvLen = tcl.lang.TclList.getLength(interp, argv[1]);

    // Two extra slots hold a key and value pair for the context; a four-element list, for example,
    // gives an array of six with the key at index 4 and the context at index 5.
    Object theArgv[] = new Object[attArgvLen+2];

    for (int i=0; i<attArgvLen; i++)
      theArgv[i] = tcl.lang.TclList.index(interp, argv[1], i).toString();

    theArgv[attArgvLen] = "com.jalnotor.tta.admin.CONTEXT";

    try {
      theArgv[attArgvLen+1] = com.jalnotor.tta.admin.common.CCContextProvider.resolveToContextInTFN(INITIAL_CONTEXT);
    }
    catch (javax.naming.NamingException e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.namingException(e);
      com.jalnotor.tta.admin.common.AdminErrorHandler.instance().dispatchError(new Object[] { e }, "BaseCmd.InitialContextFailed");
      return;
    }

    ActionMap am = getActionCache().getMapForObjectType(INITIAL_CONTEXT);

    if (am == null) {
      interp.setResult(FAILED); throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    try {
      am.doAction(BaseActionMap.REMOVEVALUESFROMATT, theArgv);
    }
    catch (Exception e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      com.jalnotor.tta.admin.common.AdminErrorHandler.instance().dispatchError(new Object[] { e, com.jalnotor.tta.admin.common.CCToolkit.arrayToSimpleString(theArgv) }, FAILED);
      interp.setResult(REMOVE_FAILED);
      return;
    }

    interp.setResult(ATT_REMOVED);
  }
}
