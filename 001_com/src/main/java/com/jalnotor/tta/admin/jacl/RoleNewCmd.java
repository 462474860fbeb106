/*
 * Creates a role through the role-new action of the root object type's action map. Its arguments
 * are built from a Tcl list plus the root naming context. A wrong argument count, an unreachable
 * root context or a missing action map raises a Tcl error. Each action failure is logged and
 * turned into a result key without raising.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

public class RoleNewCmd extends BaseCmd
{
  private static final String SUCCEEDED = "RoleNew.succeeded";
  private static final String FAILED_GENERIC = "RoleNew.generic:"; // append more specific error message
  private static final String FAILED_NOACTIONMAP = "RoleNew.noactionmap";
  private static final String FAILED_ALREADYEXISTS = "RoleNew.alreadyexists";
  private static final String FAILED_INVALIDMEMBER = "RoleNew.invalidmember:"; // append exception message
  private static final String FAILED_INVALIDRESOURCE = "RoleNew.invalidresource";

  public void cmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[]) throws tcl.lang.TclException
  {
    if (argv.length != 3) {
      interp.setResult("wrongnumberargserror");
      throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    setupArgs(interp, argv[2]);

    int attArgvLen = tcl.lang.TclList.getLength(interp, argv[1]);

    // The list elements come first, then the context key and the context itself in the last two
    // slots.
    Object theArgv[] = new Object[attArgvLen+2];

    for (int i=0; i<attArgvLen; i++)
      theArgv[i] = tcl.lang.TclList.index(interp, argv[1], i).toString();

    theArgv[attArgvLen] = "com.jalnotor.tta.admin.CONTEXT";

    try {
      theArgv[attArgvLen+1] = com.jalnotor.tta.admin.common.CCContextProvider.resolveToContextInTFN("");
    }
    catch (javax.naming.NamingException e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.namingException(e);
      com.jalnotor.tta.admin.common.AdminErrorHandler.instance().dispatchError(new Object[] { e }, "BaseCmd.InitialContextFailed");
      throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    ActionMap am = getActionCache().getMapForObjectType("");

    if (am == null) {
      interp.setResult(FAILED_NOACTIONMAP);
        throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    try {
      am.doAction(BaseActionMap.ROLENEW, theArgv);

      // The success key is set only when doAction returns without throwing.
      interp.setResult(SUCCEEDED);
    }
    catch (javax.naming.NameAlreadyBoundException e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      interp.setResult(FAILED_ALREADYEXISTS);
    }
    catch (javax.naming.NameNotFoundException e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      // String concatenation turns a null message into the text null, giving
      // RoleNew.invalidmember:null.
      interp.setResult(FAILED_INVALIDMEMBER + e.getMessage());
    }
    catch (javax.naming.directory.InvalidAttributeValueException e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      // An invalid attribute value from the action is reported as an invalid resource.
      interp.setResult(FAILED_INVALIDRESOURCE);
    }
    catch (Exception e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      // Any other failure appends the exception message, the same way as the invalid member case.
      interp.setResult(FAILED_GENERIC + e.getMessage());
    }
  }
}
