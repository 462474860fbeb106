/*
 * Tcl command that passes a list of strings to the ARRAYEDITBACKUPPRIMARY action and returns that
 * action's String results as a Tcl list. cmdProc expects exactly two arguments after the command
 * name: the item list and the config list. The config list goes through setupArgs first. The items
 * are then copied into an Object array, the action map is fetched from the shared cache, and the
 * action runs.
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

public class ArrayEditBackupPrimaryCmd extends BaseCmd
{

	private static final String FAIL = "FAILED";

    /**
     * Command procedure for ArrayEditBackupPrimary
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
        int newBackupPrimaryLength = TclList.getLength(interp, argv[1]);
        Object[] arrayItems = new Object[newBackupPrimaryLength];

        for (int index = 0;
            index  < newBackupPrimaryLength;
            index++)
        {
            arrayItems[index] =  TclList.index(interp, argv[1], index).toString();
        }

        // Get the action map responsible for this object
        actionMap = getActionCache().getMapForObjectType("");
        // Without a map there is nothing to run the action on, so the command fails with the plain
        // result FAILED.
        if (actionMap == null)
        {
            interp.setResult(FAIL);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYEDITBACKUPPRIMARY, arrayItems);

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
            // Any exception from the action ends here as FAILED plus a Tcl error, with nothing
            // logged. That includes a null result or a non-String element failing the cast.
            interp.setResult(FAIL);
            throw new TclException(TCL.ERROR);
        }
    }
}
