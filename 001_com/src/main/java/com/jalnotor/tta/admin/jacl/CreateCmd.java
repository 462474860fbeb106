/*
 * Implements a Tcl command that creates a directory object through an action map. It copies the
 * Tcl list of parameters into an Object array, appends the context key and the context resolved
 * from INITIAL_CONTEXT, looks up the action map for the object type, and runs the CREATE action.
 * Each outcome is reported as a message key in the interpreter result. Only a missing action map
 * raises a Tcl error; every other failure sets a key and returns normally.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.ContentValidationException;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.AnonlookupFailedException;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class CreateCmd extends BaseCmd {

    public static final String INITIAL_CONTEXT = "";

    public static final String CREATE_FAILED = "createfailederror";
    public static final String OBJECT_CREATED = "objectcreatedmsg";

    private static final String FAILED = "Create.Failed";

    /**
     * Expects argv[1] as the object type, argv[2] as a Tcl list of creation parameters, and
     * argv[3] handed to setupArgs. With fewer than four words it sets a key and returns without a
     * Tcl error.
     */
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if ( argv.length < 4 ) {
            interp.setResult("wrongnumberargserror");
            return;
        }
        setupArgs(interp, argv[3]);

        int numParams = TclList.getLength(interp, argv[2]);
        String objectType = argv[1].toString();

        // Two extra slots hold the context key and its value, so a list {a b} gives params of [a,
        // b, context key, resolved context].
        Object[] params = new Object[numParams + 2];
        for ( int i = 0 ; i < numParams ; i++ ) {
            params[i] = TclList.index(interp, argv[2], i).toString();
        }

        // set the initial context
        params[numParams] = "com.jalnotor.tta.admin.CONTEXT";
        // A failure to resolve the context is dispatched and logged and sets the failure key as
        // the result, and the command returns without raising a Tcl error.
        try {
            params[numParams + 1] =
                CCContextProvider.resolveToContextInTFN(INITIAL_CONTEXT);
        } catch (NamingException ne) {
            AdminJndiLogPolicy.POLICY.namingException(ne);
            AdminErrorHandler.instance().dispatchError(new Object[] { ne },
                "BaseCmd.InitialContextFailed");
            interp.setResult(CREATE_FAILED);
            return;
        }

        ActionMap actionMap = getActionCache().getMapForObjectType(objectType);
        if ( actionMap == null ) {
            interp.setResult(FAILED);
            throw new TclException(TCL.ERROR);
        }

        try {
            // The naming exceptions and ContentValidationException each map to their own result
            // key ahead of the general handler, which receives every other exception and reports
            // CREATE_FAILED.
            actionMap.doAction(BaseActionMap.CREATE, params);
        } catch (AnonlookupFailedException ale) {
            interp.setResult("anonusererror");
            return;
        } catch (NameAlreadyBoundException nabe) {
            interp.setResult("namealreadyexistserror");
            return;
        } catch (InvalidNameException ine) {
            interp.setResult("invalidnameerror");
            return;
        } catch (NameNotFoundException nnfe) {
            interp.setResult("namenotfounderror");
            return;
        } catch (ContentValidationException che) {
            // Only the "Server.GroupValidationFailed" error code selects the group key; any other
            // validation code reports the generic object validation key.
            if ( che.getErrorCode().equals("Server.GroupValidationFailed") ) {
                interp.setResult("validatinggrouperror");
            } else {
                interp.setResult("validatingobjecterror");
            }
            return;
        } catch (Exception e) {
            // Only this general case is logged and dispatched, with the parameters flattened to
            // one string for the report.
            AdminJndiLogPolicy.POLICY.doActionException(e);
            AdminErrorHandler.instance().dispatchError(
                new Object[] { e, CCToolkit.arrayToSimpleString(params) }, FAILED);
            interp.setResult(CREATE_FAILED);
            return;
        }
        interp.setResult(OBJECT_CREATED);
    }
}
