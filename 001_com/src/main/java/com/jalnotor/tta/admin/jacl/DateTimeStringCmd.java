package com.jalnotor.tta.admin.jacl;

import java.util.Date;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * This command converts a long number representing milliseconds since the epoch
 * to a more readable date and time string
 *
 */
public class DateTimeStringCmd extends BaseCmd {
    /**
     * Expects exactly the value list and an options argument; only the first element of the value
     * list is used.
     */
    public void cmdProc ( Interp interp, TclObject[] argv ) throws TclException {
        if (argv.length != 3) {
            interp.setResult("wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }

        setupArgs( interp, argv[2] );

        String dateString = TclList.index(interp, argv[1], 0).toString();

        // A value that is not a decimal long throws NumberFormatException, which is not turned
        // into a Tcl error here.
        Long milliSecs = new Long(dateString);

        Date dt = new Date(milliSecs.longValue());

        // Date.toString uses the JVM default time zone, so the text depends on the host.
        interp.setResult(dt.toString());
    }
}
