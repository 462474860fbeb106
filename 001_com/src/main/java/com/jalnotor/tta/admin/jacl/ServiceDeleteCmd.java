/*
 * Deletes a directory entry by turning a Tcl list into the argument array for the SERVICEDELETE
 * action of the default action map, and reports the outcome through the interpreter result.
 * cmdProc checks for exactly three Tcl words and passes the last one to setupArgs. It then copies
 * the list elements, appends the resolved context, looks up the map and runs the action. On
 * success the result is the fixed success key. Each failure sets a key and raises a Tcl error,
 * except a context failure, which goes to the log policy and the admin error handler instead.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class ServiceDeleteCmd extends BaseCmd {
    /***************************************************************************************************************************
     * Required class constants
     */
    private static final String SUCCEEDED = "ServiceDelete.succeeded";
    private static final String FAILED_GENERIC = "ServiceDelete.generic:";
    private static final String FAILED_NOACTIONMAP = "ServiceDelete.noactionmap";
    private static final String FAILED_NOTFOUND = "ServiceDelete.notfound";
    private static final String FAILED_CANTCONTACTPRIMARY = "ServiceDelete.cantcontactprimary";


    /***************************************************************************************************************************
     * Implementation of the service delete command. Called by the jacl command dispatcher.
     */
    @Override
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        // Exactly three words are accepted: the command name, the list of arguments for the
        // action, and the trailing dictionary handed to setupArgs.
        if (argv.length != 3) {
            interp.setResult("wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }

        super.setupArgs(interp, argv[2]);

        int dnElemCount = TclList.getLength(interp,argv[1]);
        // The two extra slots hold the context key and its value after the list elements. An empty
        // list yields a two-entry array holding only the context pair, and a four-element list
        // yields six entries.
        Object[] args = new Object[dnElemCount + 2];
        for(int i = 0; i < dnElemCount; i++) {
            args[i] = TclList.index(interp, argv[1], i).toString();
        }

        // Resolve the correct context here
        args[dnElemCount] = "com.jalnotor.tta.admin.CONTEXT";
        try {
            args[dnElemCount+1] = CCContextProvider.resolveToContextInTFN("");
        }catch( final NamingException nme ) {

            AdminJndiLogPolicy.POLICY.namingException(nme);

            Object[] params = { nme };
            // No interpreter result is set on this path, so the Tcl caller gets only the error
            // code while the details go through the error handler.
            AdminErrorHandler.instance().dispatchError(params, "BaseCmd.InitialContextFailed");

            throw new TclException( TCL.ERROR );
        }

        // Get the default action map. See below.
        final ActionMap actionMap = super.getActionCache().getMapForObjectType("");
        if(actionMap == null) {
            interp.setResult( ServiceDeleteCmd.FAILED_NOACTIONMAP );
            throw new TclException( TCL.ERROR );
        }

        /*
         * All DI interaction occurs through the 'doAction()' method. All this command extension does is
         * figure out what 'action' to perform and set up the properties/args for that action.
         */
        try {
            actionMap.doAction(BaseActionMap.SERVICEDELETE, args);
            interp.setResult(ServiceDeleteCmd.SUCCEEDED);
        }
        catch (final NameNotFoundException nnfe){
            interp.setResult(ServiceDeleteCmd.FAILED_NOTFOUND);
            throw new TclException(TCL.ERROR);
        }
        catch (final InterruptedNamingException ine){
            interp.setResult(ServiceDeleteCmd.FAILED_CANTCONTACTPRIMARY);
            throw new TclException(TCL.ERROR);
        }
        catch(final CommunicationException ce) {
            interp.setResult(ServiceDeleteCmd.FAILED_CANTCONTACTPRIMARY);
            throw new TclException(TCL.ERROR);
        }
        catch(final Exception e) {
            // This catch sits last because the narrower naming catches above must come first. A
            // null message is still appended, giving "ServiceDelete.generic:null".
            interp.setResult(ServiceDeleteCmd.FAILED_GENERIC+e.getMessage());
            throw new TclException(TCL.ERROR);
        }
    }

}
