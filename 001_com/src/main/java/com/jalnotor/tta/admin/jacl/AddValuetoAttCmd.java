package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class AddValuetoAttCmd extends BaseCmd {

    /**
     * The empty name makes the action map and the context resolve at the root of the initial
     * context.
     */
    public static final String INITIAL_CONTEXT = "";

    public static final String ADD_FAILED = "addfailederror";
    public static final String ATT_ADDED = "attaddedmsg";
    private static final String FAILED = "AddValuetoAtt.Failed";

    public AddValuetoAttCmd() {
        super();
    }

    /**
     * Adds values to attributes through the addvaluestoatt action.
     */
    public void cmdProc( Interp interp, TclObject[] argv ) throws TclException {

        // Expects the command name, a Tcl list of values and an options argument for setupArgs. A
        // wrong count sets an error result but returns normally, with no TclException.
        if ( argv.length != 3 ) {

            interp.setResult( "wrongnumberargserror" );
            return;
        }

        // Set up common stuff
        setupArgs( interp, argv[ 2 ] );

        // Get the attributes to add
        int count = TclList.getLength( interp, argv[ 1 ] );

        // Construct arg list for action
        Object[] allargs = new Object[ count + 2 ];
        for ( int i = 0; i < count; i++ ) {

            allargs[ i ] = TclList.index( interp, argv[ 1 ], i ).toString();
        }

        allargs[ count ] = "com.jalnotor.tta.admin.CONTEXT";

        // Resolve the initial context
        try {
            allargs[ count + 1 ] = CCContextProvider.resolveToContextInTFN( INITIAL_CONTEXT );
        } catch ( NamingException ex ) {

            AdminJndiLogPolicy.POLICY.namingException( ex );
            AdminErrorHandler.instance().dispatchError( new Object[]{ ex }, "BaseCmd.InitialContextFailed" );
            // After a failed context lookup, the error is dispatched and the command fails.
            interp.setResult( FAILED );
            throw new TclException( TCL.ERROR );
        }

        // Find the mapping for the current object type
        ActionMap map = getActionCache().getMapForObjectType( INITIAL_CONTEXT );
        if ( null == map ) {

            interp.setResult( FAILED );
            throw new TclException( TCL.ERROR );
        }

        // Try to add the attributes
        try {

            map.doAction( BaseActionMap.ADDVALUESTOATT, allargs );
        } catch ( Exception e ) {

            AdminJndiLogPolicy.POLICY.doActionException( e );
            AdminErrorHandler.instance().dispatchError(
                    new Object[]{ e, CCToolkit.arrayToSimpleString( allargs ) },
                    FAILED );
            interp.setResult( ADD_FAILED );
            return;
        }

        interp.setResult( ATT_ADDED );
        return;
    }
}//end class
