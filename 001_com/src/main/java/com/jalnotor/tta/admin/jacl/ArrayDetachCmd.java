/*
 * Tcl command that runs the array detach action. After checking for exactly two arguments and
 * calling setupArgs with the second, it copies the list in the first into string arguments. It
 * then publishes the peer host as a JVM system property, finds the action map for the empty object
 * type and runs the action. The strings in the returned Vector become the Tcl result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.InterruptedNamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Runs the array detach action.
 */
public class ArrayDetachCmd extends BaseCmd {
    public static final String ARRAYDETACH_FAILED = "arraydetachfailederror";
    public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";
    private static final String FAILED = "ArrayDetach.Failed";

    public ArrayDetachCmd() {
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
        allargs = new Object[ count ];

        for ( int i = 0; i < count; i++ )
            allargs[ i ] = TclList.index( interp, argv[ 1 ], i ).toString();

        // Publish the peer host name as a system property
        try {
            // The property is set before the action runs and stays set for the whole JVM, even if
            // the action later fails. A failing getPeerHost, or a null value, which Properties
            // rejects, ends the command with LOCALHOSTNAME_PROBLEM.
            System.getProperties().put( "lorranix.config.host.dns.peer",
                                        BootstrapValues.instance().getPeerHost() );
        }
        catch ( Exception e ) {
            interp.setResult( LOCALHOSTNAME_PROBLEM );
            throw new TclException( TCL.ERROR );
        }

        ActionMap map = getActionCache().getMapForObjectType( "" );
        // This failure is not logged or dispatched, unlike the action failures below.
        if ( null == map ) {
            interp.setResult( ARRAYDETACH_FAILED );
            throw new TclException( TCL.ERROR );
        }
        try {
            // Do the actual work
            Vector errors = ( Vector )map.doAction( BaseActionMap.ARRAYDETACH, allargs );

            // No exceptions thrown, output results
            TclObject retList = TclList.newInstance();
            Enumeration e = errors.elements();
            while ( e.hasMoreElements() ) {
                TclList.append( interp, retList, TclString.newInstance( ( String )e.nextElement() ) );
            }
            interp.setResult( retList );
        }
        catch ( InterruptedNamingException ex ) { // time out
            // A timeout sets the result "timedout" and returns normally without a Tcl error, so
            // scripts must check the result value to detect it.
            interp.setResult( TclString.newInstance( "timedout" ) );
        }
        catch ( Exception ex ) {
            // If an exception occurs, give a generic error to the Tcl layer.
            // Write the error to the internal error log
            interp.setResult( ARRAYDETACH_FAILED );
            // Other failures are logged and dispatched together with the action arguments before
            // the Tcl error is raised.
            AdminJndiLogPolicy.POLICY.doActionException( ex );
            AdminErrorHandler.instance().dispatchError( new Object[]{ ex, CCToolkit.arrayToSimpleString( allargs ) }, FAILED );
            throw new TclException( TCL.ERROR );
        }
    }
}
