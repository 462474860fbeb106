/*
 * Implements a Tcl command that deletes a named object through the DELETERECURSIVE action, with
 * the same parameters as a single delete: the "dn" key, the name from argv[1], the context key and
 * the resolved context. A failure to resolve the context sets FAILED, while a failed action sets
 * DELETE_FAILED, and both raise a Tcl error. A missing action map also raises one.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class DeleteRecursiveCmd extends BaseCmd {

    public static final String INITIAL_CONTEXT = "";

    public static final String DELETE_FAILED = "deletefailederror";
    public static final String OBJECT_DELETED = "objectdeletedmsg";

    private static final String FAILED = "DeleteRecursive.Failed";

    /**
     * argv[1] is the name and argv[2] goes to setupArgs; a count other than three sets a key and
     * returns normally rather than raising.
     */
    public void cmdProc( Interp interp, TclObject[] argv ) throws TclException {
        if (argv.length != 3) {
            interp.setResult("wrongnumberargserror");
            return;
        }
        setupArgs(interp, argv[2]);

        Object[] params = new Object[4];
        params[0] = "dn";
        params[1] = argv[1].toString();

        // set the initial context.
        params[2] = "com.jalnotor.tta.admin.CONTEXT";
        // A failure to resolve the context is dispatched and raised as a Tcl error with an
        // interpreter result.
        try {
            params[3] = CCContextProvider.resolveToContextInTFN(INITIAL_CONTEXT);
        } catch (NamingException ne) {
            AdminJndiLogPolicy.POLICY.namingException(ne);
            AdminErrorHandler.instance().dispatchError(new Object[] { ne },
                "BaseCmd.InitialContextFailed");
            interp.setResult(FAILED);
            throw new TclException(TCL.ERROR);
        }

        ActionMap actionMap = getActionCache().getMapForObjectType(getObjectType());
        if ( actionMap == null ) {
            interp.setResult(FAILED);
            throw new TclException(TCL.ERROR);
        }

        // The action's return value is cast to String and passed through getResult, so subclasses
        // can reshape what the interpreter returns.
        Object result = null;
        try {
            result = 
                actionMap.doAction(BaseActionMap.DELETERECURSIVE, params);
        } catch (Exception e) {
            interp.setResult(DELETE_FAILED);
            AdminJndiLogPolicy.POLICY.doActionException(e);
            AdminErrorHandler.instance().dispatchError(
                new Object[] { e, params[1] }, FAILED);
            throw new TclException(TCL.ERROR);
        }
        interp.setResult(getResult((String)result));
    }

    /**
     * Subclasses override this to choose a different action map; the empty key is the default.
     */
    protected String getObjectType() {
        return "";
    }

    protected String getResult(String result) {
        return result;
    }
}
