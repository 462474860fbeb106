/*
 * Tcl command that hands a list of item strings to the ARRAYREMOVEBACKUPPRIMARY action and returns
 * its String results as a Tcl list. Two arguments are required: the items and the config list. The
 * config list passes through setupArgs before the items are copied, the map is fetched and the
 * action is run.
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

public class ArrayRemoveBackupPrimaryCmd extends BaseCmd
{

	private static final String FAIL = "FAILED";

    /**
     * Command procedure for ArrayRemoveBackupPrimary
     *
     */
    public void cmdProc(Interp interp, TclObject argv[])
        throws TclException
    {
        Vector results;
        ActionMap actionMap;
        TclObject obj;

        if (argv.length != 3)
        {
            interp.setResult(WRONG_NUM_ARGS);
            throw new TclException(TCL.ERROR);
        }

        // Get configlist and initialize command line handling
        setupArgs(interp, argv[2]);

        // Convert the list of arguments
        int backupArrayLength = TclList.getLength(interp, argv[1]);
        Object[] arrayItems = new Object[backupArrayLength];

        for (int index = 0;
            index  < backupArrayLength;
            index++)
        {
            // Each item is kept by its string form; an empty list sends a zero-length array.
            arrayItems[index] =  TclList.index(interp, argv[1], index).toString();
        }

        // Get the action map responsible for this object
        actionMap = getActionCache().getMapForObjectType("");
        if (actionMap == null)
        {
            interp.setResult(FAIL);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYREMOVEBACKUPPRIMARY, arrayItems);

            // The Vector elements are Strings
            obj = TclList.newInstance();

            Enumeration results_enum = results.elements();
            while (results_enum.hasMoreElements())
            {
                TclList.append(interp, obj, TclString.newInstance((String)results_enum.nextElement()));
            }
            interp.setResult(obj);
        }
        catch (Exception e)
        {
            // Whatever the action throws, including a cast failure on its result, becomes FAILED
            // plus a Tcl error with no logging.
            interp.setResult(FAIL);
            throw new TclException(TCL.ERROR);
        }
    }
}
