/*
 * The command takes a Tcl list of attribute strings and one more argument for setupArgs. It
 * appends the context key and the context resolved for the empty name, then passes the array to
 * the SERVICEVERIFY action of the action map for the empty object type. Every failure sets a
 * result string before throwing TCL.ERROR, and success leaves SUCCEEDED as the result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * Tcl command that checks that a directory service can be reached and signed in to, from an
 * attribute list (url, user, passwd, base-domain, default-domain, security-mode, auth-mode), using
 * the SERVICEVERIFY action.
 */
public class ServiceVerifyCmd extends BaseCmd {
    private static final String SUCCEEDED = "ServiceVerify.succeeded";
    private static final String FAILED_NOACTIONMAP = "ServiceVerify.noactionmap";
    /**
     * The two keys ending in ":" are followed by the exception message in the result.
     */
    private static final String FAILED_INVALID = "ServiceVerify.invalid:";
    private static final String FAILED_GENERIC = "ServiceVerify.generic:";

    @Override
    public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException {
        if( argv.length != 3) {
            interp.setResult( "wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }
        super.setupArgs( interp, argv[2] );

        int count = TclList.getLength(interp, argv[1]);
        // Two extra slots follow the list elements: with a 7-element list, entries 0 to 6 hold the
        // attributes, 7 the key and 8 the context.
        Object[] args = new Object[count + 2];
        for(int i = 0; i < count; i++) {
            args[i] = TclList.index(interp, argv[1], i).toString();
        }
        args[count] = "com.jalnotor.tta.admin.CONTEXT";
        try {
            args[count + 1] = CCContextProvider.resolveToContextInTFN( "" );
        } catch( final NamingException nme ) {
            AdminJndiLogPolicy.POLICY.namingException(nme);
            interp.setResult( "contextproblem" );
            throw new TclException( TCL.ERROR );
        }

        final ActionMap actionMap = super.getActionCache().getMapForObjectType( "" );
        if(actionMap == null) {
            interp.setResult( FAILED_NOACTIONMAP );
            throw new TclException(TCL.ERROR);
        }
        // InvalidAttributeValueException is caught first, so it gets its own prefix and is not
        // logged. Any other exception is logged and reported with FAILED_GENERIC.
        try {
            actionMap.doAction(BaseActionMap.SERVICEVERIFY, args);
            interp.setResult( SUCCEEDED );
        } catch(final InvalidAttributeValueException iave) {
            interp.setResult( FAILED_INVALID + iave.getMessage() );
            throw new TclException( TCL.ERROR );
        } catch(final Exception e) {
            AdminJndiLogPolicy.POLICY.doActionException(e);
            interp.setResult( FAILED_GENERIC + e.getMessage() );
            throw new TclException( TCL.ERROR );
        }
    }
}
