/*
 * Creates a directory entry through the SERVICENEW action of the default action map, driven from
 * Tcl. cmdProc requires three Tcl words and passes the last one to setupArgs. It builds the
 * argument array from the second word's list elements, then appends the context key and the
 * context resolved from the empty name. With the action map found, it runs the action and sets a
 * fixed success key. Invalid positions, invalid attribute values, existing names and lost contact
 * each map to their own result key, and every other exception maps to the generic key plus its
 * message.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class ServiceNewCmd extends BaseCmd {
    /***************************************************************************************************************************
     * Required class constants
     */
    private static final String FAILED_NOACTIONMAP = "ServiceNew.noactionmap";
    private static final String FAILED_GENERIC = "ServiceNew.generic:";
    private static final String FAILED_INVALID = "ServiceNew.invalid";
    private static final String FAILED_ALREADYEXISTS = "ServiceNew.alreadyexists";
    private static final String FAILED_INVALIDPOS = "ServiceNew.invalidpos";
    private static final String FAILED_CANTCONTACTPRIMARY = "ServiceNew.cantcontactprimary";
    private static final String SUCCEEDED = "ServiceNew.succeeded";


    /***************************************************************************************************************************
     * Implementation of the service new command. Called by the jacl command dispatcher.
     */
    @Override
    public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException {
        if ( argv.length != 3) {
            interp.setResult( "wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }

        super.setupArgs(interp, argv[argv.length -1]);

        // The argument array is two slots longer than the list. The last two slots hold the
        // context key and the resolved context, so an empty list still passes the context pair.
        int dnElemCount = TclList.getLength(interp,argv[1]);
        Object[] args = new Object[dnElemCount + 2];
        for(int i = 0; i < dnElemCount; i++) {
            args[i] = TclList.index(interp, argv[1], i).toString();
        }

        args[dnElemCount] = "com.jalnotor.tta.admin.CONTEXT";
        try {
            args[dnElemCount+1] = CCContextProvider.resolveToContextInTFN("");
        }catch( final NamingException nme )
        {
            AdminJndiLogPolicy.POLICY.namingException(nme);

            Object[] params = { nme };
            AdminErrorHandler.instance().dispatchError(params, "BaseCmd.InitialContextFailed");

            // The naming failure is logged and dispatched to the admin error handler, and the
            // interpreter result is left as it was.
            throw new TclException( TCL.ERROR );
        }

        // Get the default action map. See below.
        final ActionMap actionMap = super.getActionCache().getMapForObjectType( "" );
        if( actionMap == null ) {
            interp.setResult(ServiceNewCmd.FAILED_NOACTIONMAP);
            throw new TclException( TCL.ERROR );
        }

        /*
         * All DI interaction occurs through the 'doAction()' method. All this command extension does is
         * figure out what 'action' to perform and set up the properties/args for that action.
         */
        try {
            // The action's return value is ignored, and only whether it throws decides the result.
            actionMap.doAction(BaseActionMap.SERVICENEW, args);
            interp.setResult(ServiceNewCmd.SUCCEEDED);
        } catch (final NumberFormatException nfe){
            interp.setResult(ServiceNewCmd.FAILED_INVALIDPOS);
            throw new TclException( TCL.ERROR );
        } catch (final InvalidAttributeValueException iave){
            // The exception message is appended directly after the invalid key, without the colon
            // that the generic key carries.
            interp.setResult(ServiceNewCmd.FAILED_INVALID+iave.getMessage());
            throw new TclException( TCL.ERROR );
        } catch (final NameAlreadyBoundException nabe) {
            // An entry already bound at the target name is reported as alreadyexists rather than
            // under the generic key.
            interp.setResult(ServiceNewCmd.FAILED_ALREADYEXISTS);
            throw new TclException( TCL.ERROR );
        } catch (final InterruptedNamingException ine) {
            // Interrupted and communication failures share the cantcontactprimary key.
            interp.setResult(ServiceNewCmd.FAILED_CANTCONTACTPRIMARY);
            throw new TclException( TCL.ERROR );
        }
        catch(final CommunicationException ce) {
            interp.setResult(ServiceNewCmd.FAILED_CANTCONTACTPRIMARY);
            throw new TclException( TCL.ERROR );
        }
        catch(final Exception e) {
            // This is the fallback for all unmapped exceptions, and a null message appends as the
            // text null.
            interp.setResult(ServiceNewCmd.FAILED_GENERIC+e.getMessage() );
            throw new TclException( TCL.ERROR );
        }
    }

}
