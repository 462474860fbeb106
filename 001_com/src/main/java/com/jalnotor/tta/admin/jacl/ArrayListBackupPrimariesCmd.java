/*
 * Tcl command that runs the ARRAYLISTBACKUPPRIMARIES action with a list of item strings and
 * returns the Strings it yields as a Tcl list. After checking for two arguments, it feeds the
 * config list to setupArgs. It then copies the items, looks up the action map in the shared cache
 * and runs the action.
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

public class ArrayListBackupPrimariesCmd extends BaseCmd
{

	private static final String FAIL = "FAILED";

    /**
     * Command procedure for ArrayListBackupPrimaries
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
            // Elements are stored by their string form, so the action receives only Strings. An
            // empty list gives a zero-length array.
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
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYLISTBACKUPPRIMARIES, arrayItems);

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
            // Every failure inside the action maps to the result FAILED and a Tcl error without
            // logging, including a null or wrongly typed result.
            interp.setResult(FAIL);
            throw new TclException(TCL.ERROR);
        }
    }
}
