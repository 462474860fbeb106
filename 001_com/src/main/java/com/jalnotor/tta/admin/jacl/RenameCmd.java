/*
 * Renames a directory entry through the rename action of the root object type's action map and
 * turns each outcome into a Tcl result key, raising a Tcl error only when no action map exists.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.ContentValidationException;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

public class RenameCmd extends BaseCmd
{
  public static final String INITIAL_CONTEXT = "";

  public static final String RENAME_FAILED = "renamefailederror";
  public static final String BAD_NEWNAME = "renamebadnewnameerror";
  public static final String OBJECT_RENAMED = "objectrenamedmsg";

  private static final String FAILED =
    "Rename.Failed";

  public void cmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[]) throws tcl.lang.TclException
  {
    if (argv.length != 4) {
      interp.setResult("wrongnumberargserror");
      return;
    }

    setupArgs(interp, argv[3]);

    // The action takes name and value pairs: dn with the current name, *newname with the new name,
    // and the context key with the resolved root context.
    Object[] oArgv = new Object[6];
    oArgv[0] = "dn";
    oArgv[1] = argv[1].toString();
    oArgv[2] = "*newname";
    oArgv[3] = argv[2].toString();
    oArgv[4] = "com.jalnotor.tta.admin.CONTEXT";

    try {
      oArgv[5] = com.jalnotor.tta.admin.common.CCContextProvider.resolveToContextInTFN(INITIAL_CONTEXT);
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
      Object oRet = am.doAction(BaseActionMap.RENAME, oArgv);

      // A null return from the action counts as a rejected new name, the same as an
      // InvalidAttributesException.
      if (oRet == null) {
        interp.setResult(RenameCmd.BAD_NEWNAME);
        return;
      }
    }
    catch (javax.naming.directory.InvalidAttributesException e) {
      interp.setResult(RenameCmd.BAD_NEWNAME);
      return;
    }
    catch (javax.naming.NameAlreadyBoundException e) {
      interp.setResult("namealreadyexistserror");
      return;
    }
    catch (ContentValidationException e) {
      // Only the error code Server.GroupValidationFailed gives the group key; every other
      // validation code gives the object key.
      if (e.getErrorCode().equals("Server.GroupValidationFailed"))
        interp.setResult("validatinggrouperror");
      else
        interp.setResult("validatingobjecterror");
      return;
    }
    catch (Exception e) {
      com.jalnotor.tta.admin.common.AdminJndiLogPolicy.POLICY.doActionException(e);
      // The old and new names are passed with the exception so the error handler can report both.
      com.jalnotor.tta.admin.common.AdminErrorHandler.instance().dispatchError(new Object[] { e, oArgv[1], oArgv[3] }, FAILED);
      interp.setResult(RENAME_FAILED);
      return;
    }

    interp.setResult(OBJECT_RENAMED);
  }
}
