package com.jalnotor.tta.admin.shell;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Communication with the JACL script.  Only runs a single
 * script.  Proceeds by setting the argv variable, then trying
 * to run a file with the supplied name.
 */
public class JACLCommandContext implements CommandContext {

    private Interp interp;
    private String envArgs[];

    public JACLCommandContext (String envArgs[]) {
        this.interp = new Interp ();
        this.envArgs = envArgs;
    }

    /**
     * Sets the global "argv" list to the shell's arguments followed by
     * the script's arguments, then evaluates the file.
     */
    public void runCmd( String cmdName, String[] cmdargs )
        throws Exception
    {
        TclObject argvAry = TclList.newInstance();

        // Add args of the shell
        putArgsIntoTclList( interp, argvAry, envArgs );

        // Add args of script
        putArgsIntoTclList( interp, argvAry, cmdargs );

        interp.setVar( "argv", argvAry, TCL.GLOBAL_ONLY );

        try {
            interp.evalFile( cmdName );

        } catch ( TclException e ) {

            switch ( e.getCompletionCode() ) {
            case TCL.ERROR:
                AdminMiscLogPolicy.POLICY.tclException (e);

                AdminErrorHandler.instance().dispatchError
                    ( new Object[] { e }, AdminShell.OTHERERROR );
            }
        }
    }

    private void putArgsIntoTclList( Interp interp, TclObject list,
        String args[] ) {
        try {
            int i = 0;
            while ( true ) {

                setArg( interp, list, args[i++] );
            }

        } catch( ArrayIndexOutOfBoundsException aioobe ){
            // done
        }
    }

    private static void setArg( Interp itvp, TclObject argvAry, String val )
    {
        try {
            TclList.append( itvp, argvAry, TclString.newInstance( val ) );

        } catch ( TclException e ) {

            AdminMiscLogPolicy.POLICY.tclException (e);

            AdminErrorHandler.instance().dispatchError
                ( new Object[] { e }, AdminShell.OTHERERROR );
        }
    }

}
