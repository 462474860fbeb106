/*
 * Tcl command that runs the ARRAYMAKEMASTER action with a list of item strings and returns its
 * single String result. The config list goes through setupArgs first, because the peer host
 * recorded next is read from BootstrapValues, which setupArgs fills. The action map is then looked
 * up and the action runs. The result is a plain string, or the text timedout when the action
 * throws InterruptedNamingException.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BootstrapValues;

import javax.naming.InterruptedNamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class ArrayMakeMasterCmd extends BaseCmd
{
    public static final String ARRAYMAKEMASTER_FAILED = "arraymakemasterfailederror";
    public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";

    private final static String FAILED = "ArrayMakeMaster.Failed";

    /**
     * Command procedure for Array Make Master
     *
     */
    public void cmdProc(Interp interp, TclObject argv[])
        throws TclException
    {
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
        int newMasterLength = TclList.getLength(interp, argv[1]);
        // The array holds only the items; no context pair is appended here, unlike ArrayEditCmd.
        Object[] arrayItems = new Object[newMasterLength];

        for (int index = 0;
            index  < newMasterLength;
            index++)
        {
            arrayItems[index] =  TclList.index(interp, argv[1], index).toString();
        }
          
        // Record the peer host name in the system properties
        try
        {
            // Any exception while reading or storing the peer host ends as nolocalhostnameerror,
            // before the action map is touched.
            System.getProperties().put("lorranix.config.host.dns.peer", 
                                            BootstrapValues.instance().getPeerHost());
        }
        catch (Exception e)
        {
            interp.setResult(LOCALHOSTNAME_PROBLEM);
            throw new TclException(TCL.ERROR);
        }

        // Get the action map responsible for this object
        actionMap = getActionCache().getMapForObjectType("");
        if (actionMap == null)
        {
            interp.setResult(ARRAYMAKEMASTER_FAILED);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            String result;

            result = (String) actionMap.doAction(BaseActionMap.ARRAYMAKEMASTER, arrayItems);

            // A null result returns normally without calling setResult, so the command succeeds
            // with whatever result the interpreter already holds.
            if (result == null) 
            {
                return;
            }

            obj = TclString.newInstance(result);
            interp.setResult(obj);
        }
        catch (InterruptedNamingException ie)
        {
            // This catch must stay ahead of catch (Exception). An interruption then counts as
            // success with the text timedout rather than a Tcl error.
            obj = TclString.newInstance("timedout");
            interp.setResult(obj);
        }
        catch (Exception e)
        {
            interp.setResult(ARRAYMAKEMASTER_FAILED);
            AdminJndiLogPolicy.POLICY.doActionException(e);
            // Only the exception is dispatched; the argument array is not part of this report.
            AdminErrorHandler.instance().dispatchError(new Object[] {e},
                              FAILED);
            throw new TclException(TCL.ERROR);
        }
    }
}
