package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tcl command that edits the array: passes the listed items plus a trailing context name/value
 * pair to the ARRAYEDIT action.
 */
public class ArrayEditCmd extends BaseCmd
{
    public static final String ARRAYMODIFY_FAILED = "arraymodifyfailederror";
    public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";

    private final static String FAILED = "ArrayEdit.Failed";

    /**
     * Command procedure for Array Edit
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

        // Convert the list of arguments, leaving room for the context pair
        int newSlavesLength = TclList.getLength(interp, argv[1]);
        // Two extra slots hold the context pair, e.g. a 3-item list gives 5 entries: items at 0 to
        // 2, the context key at 3 and the context at 4.
        Object[] arrayItems = new Object[newSlavesLength+2];

        for (int index = 0;
            index  < newSlavesLength;
            index++)
        {
            arrayItems[index] =  TclList.index(interp, argv[1], index).toString();
        }
          
        // Record the peer host name in the system properties
        try
        {
            // Must run before the action, which may read this system property; a failure to get
            // the peer host stops the command.
            System.getProperties().put("lorranix.config.host.dns.peer", 
                                            BootstrapValues.instance().getPeerHost());
        }
        catch (Exception e)
        {
            interp.setResult(LOCALHOSTNAME_PROBLEM);
            throw new TclException(TCL.ERROR);
        }

        // The key goes in the first spare slot and the resolved context in the last; the action
        // reads them as a pair after the items.
        arrayItems[newSlavesLength] = "com.jalnotor.tta.admin.CONTEXT";
        try
        {
            arrayItems[newSlavesLength+1] = CCContextProvider.resolveToContextInTFN("");
        }
        catch (NamingException nex) 
        {
            AdminJndiLogPolicy.POLICY.namingException(nex);
            // The result is not set here; the error reaches the caller through the dispatched
            // error key.
            AdminErrorHandler.instance().dispatchError(new Object[] {nex}, INITIALCONTEXTERROR);
            throw new TclException(TCL.ERROR);
        }

        // Get the action map responsible for this object
        actionMap = getActionCache().getMapForObjectType("");
        if (actionMap == null)
        {
            interp.setResult(ARRAYMODIFY_FAILED);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            // A null result or a non-string element makes the cast or enumeration fail, and that
            // is reported as a modify failure.
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYEDIT, arrayItems);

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
            interp.setResult(ARRAYMODIFY_FAILED);
            // The item array is logged along with the exception so the failing input can be seen.
            AdminErrorHandler.instance().dispatchError(new Object[] {e,
                                         CCToolkit.arrayToSimpleString(arrayItems)
                                                      },
                              FAILED);
            throw new TclException(TCL.ERROR);
        }
    }
}
