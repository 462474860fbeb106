/*
 * Tcl command that runs the array add backup primary action. It requires exactly two arguments
 * after the command name, passes the second to setupArgs, and copies each element of the first, a
 * Tcl list, into a string array for the action. The action map for the empty object type runs the
 * action; the Vector it returns becomes a Tcl list of strings set as the result, and any failure
 * sets FAILED and raises a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Runs the array add backup primary action.
 *
 */
public class ArrayAddBackupPrimaryCmd extends BaseCmd {
    private static final String FAIL = "FAILED";

    public ArrayAddBackupPrimaryCmd() {
        super();
    }

    public void cmdProc( Interp interp, TclObject[] argv ) throws TclException {

        // Check number of arguments
        if ( argv.length != 3 ) {
            interp.setResult( "wrongnumberargserror" );
            throw new TclException( TCL.ERROR );
        }
        // Set up common stuff
        setupArgs( interp, argv[ 2 ] );

        // Get the arguments for this action
        int count = TclList.getLength( interp, argv[ 1 ] );
        // An empty argument list gives a zero-length array, which is still passed to the action.
        Object[] allargs = new Object[ count ];
        for ( int i = 0; i < count; i++ ) {
            allargs[ i ] = TclList.index( interp, argv[ 1 ], i ).toString();
        }

        // Find the mapping for the current object type
        ActionMap map = getActionCache().getMapForObjectType( "" );
        if ( null == map ) {
            interp.setResult( FAIL );
            throw new TclException( TCL.ERROR );
        }
        try {
            // Do the actual work
            Vector errors = ( Vector )map.doAction( BaseActionMap.ARRAYADDBACKUPPRIMARY, allargs );

            // No exceptions thrown, output results
            TclObject retList = TclList.newInstance();
            // Each element is cast to String, so a non-string entry or a null Vector throws inside
            // the try and is reported as FAILED.
            Enumeration e = errors.elements();
            while ( e.hasMoreElements() ) {
                TclList.append( interp, retList, TclString.newInstance( ( String )e.nextElement() ) );
            }
            interp.setResult( retList );
        }
        catch ( Exception ex ) {
            // The exception is neither logged nor dispatched; the script sees only FAILED.
            interp.setResult( FAIL );
            throw new TclException( TCL.ERROR );
        }
    }
}
