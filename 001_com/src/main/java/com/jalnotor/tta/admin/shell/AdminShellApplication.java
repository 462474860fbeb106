/*
 * Starts the admin shell on standard input and output after loading the command-line message
 * bundle, then registers scripts from the SCRIPTDIR argument and exits with status 0 when run
 * returns.
 */
package com.jalnotor.tta.admin.shell;

import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.MissingResourceException;

public class AdminShellApplication {

    // takes input from System.in, outputs to System.out
    public static void main( String argv[] ) {

        InputStream is = System.in;
        PrintStream os = System.out;


        //use this to read in the message bundle.
        try {
             new ShellErrorHandler();
        } catch ( MissingResourceException mre ) {
             AdminMiscLogPolicy.POLICY.failedToLoadConfigBundles (mre);
             throw mre;
        }

        AdminShell as = new AdminShell( is, os, false, argv );
        as.addCommandsFromDir( AdminShell.getArg (argv, "SCRIPTDIR"),
            AdminShell.getArg (argv, "ttamsg"), 
            "object_", ".tsh" );
        // Scanned after object_ files, so a script_ command whose name matches an object_ one is
        // dropped.
        as.addCommandsFromDir( AdminShell.getArg (argv, "SCRIPTDIR"),
            AdminShell.getArg (argv, "ttamsg"),
            "script_", ".tsh" );

        as.run();
        System.exit(0);
    }
}
