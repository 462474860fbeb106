/*
 * Tcl command that runs the array clean action. It accepts exactly two arguments after the command
 * name: the second goes to setupArgs, and the elements of the first, a Tcl list, become the string
 * arguments of the action. It looks up the action map for the empty object type, runs the action,
 * and returns the strings in the returned Vector as a Tcl list. A missing map or any exception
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
 * Runs the array clean action.
 */
public class ArrayCleanCmd extends BaseCmd {
    private static final String FAIL = "FAILED";

    public ArrayCleanCmd() {
        super();
    }

    public void cmdProc( Interp interp, TclObject[] argv ) throws TclException {
        if ( argv.length != 3 ) {
            interp.setResult( "wrongnumberargserror" );
            throw new TclException( TCL.ERROR );
        }

        setupArgs( interp, argv[ 2 ] );

        //Get the arguments for this action
        int count = TclList.getLength( interp, argv[ 1 ] );
        Object[] allargs;
        // The array has the same length as the list, so two list items give two action arguments,
        // with nothing appended.
        allargs = new Object[ count ];

        for ( int i = 0; i < count; i++ )
            allargs[ i ] = TclList.index( interp, argv[ 1 ], i ).toString();

        ActionMap map = getActionCache().getMapForObjectType( "" );
        // A missing map is reported with the same FAILED text as an action failure, so the script
        // cannot tell the two apart.
        if ( null == map ) {
            interp.setResult( FAIL );
            throw new TclException( TCL.ERROR );
        }
        try {
            // Do the actual work
            Vector errors = ( Vector )map.doAction( BaseActionMap.ARRAYCLEAN, allargs );

            // No exceptions thrown, output results
            TclObject retList = TclList.newInstance();
            Enumeration e = errors.elements();
            // Each returned element must be a String; any other type throws ClassCastException,
            // which the catch below turns into FAILED.
            while ( e.hasMoreElements() ) {
                TclList.append( interp, retList, TclString.newInstance( ( String )e.nextElement() ) );
            }
            interp.setResult( retList );
        }
        catch ( Exception ex ) {
            // If an exception occurs, give a generic error to the Tcl layer.
            interp.setResult( FAIL );
            throw new TclException( TCL.ERROR );
        }
    }
}
