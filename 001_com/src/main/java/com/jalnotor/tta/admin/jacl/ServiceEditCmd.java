/*
 * Edits a directory entry through the SERVICEEDIT action of the default action map, driven from
 * Tcl. cmdProc requires three Tcl words and passes the last one to setupArgs. It copies each
 * element of the second word into the argument array and appends the context key with the context
 * resolved from the empty name. After finding the action map, it runs the action and uses the
 * first element of the returned Vector as the Tcl result. Each known naming or parsing failure
 * maps to its own result key before a Tcl error is raised. Anything else is reported as the
 * generic key plus the exception message.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.InvalidAttributeValueException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class ServiceEditCmd extends BaseCmd {
    /***************************************************************************************************************************
     * Required class constants
     */
    private static final String FAILED_GENERIC = "ServiceEdit.generic:";
    private static final String FAILED_NOACTIONMAP = "ServiceEdit.noactionmap";
    private static final String FAILED_DOESNOTEXIST = "ServiceEdit.doesnotexist";
    private static final String FAILED_INVALIDPOS = "ServiceEdit.invalidpos";
    private static final String SUCCEEDED = "ServiceEdit.succeeded";
    private static final String FAILED_CANTCONTACTPRIMARY = "ServiceEdit.cantcontactprimary";


    /***************************************************************************************************************************
     * Implementation of the service edit command. Called by the jacl command dispatcher.
     */
    @Override
    public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException {
        if( argv.length != 3) {
            interp.setResult( "wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }

        // We assume that each command can have optional arguments passed
        // as a dictionary along with the call
        super.setupArgs( interp, argv[argv.length -1] );

        // Each element of the second Tcl word becomes one string in args, in list order. The
        // context key and value fill the last two slots.
        int dnElemCount = TclList.getLength(interp, argv[1]);
        Object[] args = new Object[dnElemCount + 2];
        for(int i = 0; i < dnElemCount; i++) {
            args[i] = TclList.index(interp, argv[1], i).toString();
        }

        // Resolve the correct context here
        args[dnElemCount] = "com.jalnotor.tta.admin.CONTEXT";
        try
        {
            args[dnElemCount+1] = CCContextProvider.resolveToContextInTFN( "" );
        }
        catch( final NamingException nme )
        {
            AdminJndiLogPolicy.POLICY.namingException(nme);

            Object[] params = { nme };
            AdminErrorHandler.instance().dispatchError(params, "BaseCmd.InitialContextFailed");

            // The failure is logged and dispatched to the admin error handler, and the interpreter
            // result is left unchanged before the Tcl error is raised.
            throw new TclException( TCL.ERROR );
        }

        // Get the default action map. See below.
        final ActionMap actionMap = super.getActionCache().getMapForObjectType( "" );
        if(actionMap == null) {
            interp.setResult( ServiceEditCmd.FAILED_NOACTIONMAP );
            throw new TclException(TCL.ERROR);
        }

        /*
         * All DI interaction occurs through the 'doAction()' method. All this command extension does is
         * figure out what 'action' to perform and set up the properties/args for that action.
         */
        try {
            Vector results = (Vector)actionMap.doAction(BaseActionMap.SERVICEEDIT, args);
            // The action returns a Vector whose first element is cast to String and used as the
            // result. An empty vector makes firstElement throw, and the final catch reports that
            // with the generic key.
            interp.setResult( (String)results.firstElement() );
        }catch(final NameNotFoundException nnfe){
            interp.setResult( ServiceEditCmd.FAILED_DOESNOTEXIST );
            throw new TclException( TCL.ERROR );
        }catch(final NumberFormatException nfe){
            // A NumberFormatException raised while the action runs maps to the invalid-position
            // key.
            interp.setResult( ServiceEditCmd.FAILED_INVALIDPOS );
            throw new TclException( TCL.ERROR );
        }catch(final InvalidAttributeValueException iave) {
            interp.setResult(ServiceEditCmd.FAILED_GENERIC+iave.getMessage());
            throw new TclException( TCL.ERROR );
        }
        catch(final AttributeModificationException ame) {
            // The text appended here comes from the exception's cause, not from the exception
            // itself.
            interp.setResult(ServiceEditCmd.FAILED_GENERIC+ame.getCause().getMessage());
            throw new TclException( TCL.ERROR );
        }
        catch(final InterruptedNamingException ine){
            // Interrupted and communication failures both produce the same cantcontactprimary key.
            interp.setResult(ServiceEditCmd.FAILED_CANTCONTACTPRIMARY);
            throw new TclException( TCL.ERROR );
        }
        catch(final CommunicationException ce) {
            interp.setResult( ServiceEditCmd.FAILED_CANTCONTACTPRIMARY );
            throw new TclException( TCL.ERROR );
        }
        catch(final Exception e) {
            // This catches every remaining exception, so the generic key followed by its message
            // is the fallback for all unmapped failures.
            interp.setResult( ServiceEditCmd.FAILED_GENERIC+e.getMessage() );
            throw new TclException( TCL.ERROR );
        }
    }

}
