/*
 * Tcl command that runs the ARRAYNEWSLAVE action with a list of item strings and turns its outcome
 * into a Tcl result. After setupArgs, it copies the items, stores the peer host as a system
 * property and fetches the action map. Success returns the action's String results as a list. Four
 * known exceptions also return normally but with coded text, so a script must inspect the result.
 * Any other exception sets arraynewslavefailederror, is logged and dispatched, and raises a Tcl
 * error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.FailedHostContactException;
import com.jalnotor.tta.admin.common.actions.NewSlaveIsInArrayException;
import com.jalnotor.tta.admin.common.actions.NewSlaveIsMasterException;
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

public class ArrayNewSlaveCmd extends BaseCmd
{
    public static final String ARRAYNEWSLAVE_FAILED = "arraynewslavefailederror";
    public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";

    private final static String FAILED = "ArrayNewSlave.Failed";

    /**
     * Command procedure for Array New Slave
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

        // Convert the list of new slaves
        int newSlavesLength = TclList.getLength(interp, argv[1]);
        Object[] arrayItems = new Object[newSlavesLength];

        for (int index = 0;
            index  < newSlavesLength;
            index++)
        {
            arrayItems[index] =  TclList.index(interp, argv[1], index).toString();
        }
          
        // Record the peer host name in the system properties
        try
        {
            // setupArgs must already have run, because the peer host comes from BootstrapValues.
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
            interp.setResult(ARRAYNEWSLAVE_FAILED);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYNEWSLAVE, arrayItems);

            // The Vector elements are Strings
            obj = TclList.newInstance();

            Enumeration results_enum = results.elements();
            while (results_enum.hasMoreElements())
            {
                TclList.append(interp, obj, TclString.newInstance((String)results_enum.nextElement()));
            }
            interp.setResult(obj);
        }
	catch (NewSlaveIsInArrayException ne)
	{
            // The result is one string joining inarray and the rejected host with a colon; for
            // example, a bad host h1 gives inarray:h1.
            obj = TclString.newInstance("inarray"+":"+ne.getBadHost());
            interp.setResult(obj);
	}
	catch (NewSlaveIsMasterException nme)
	{
            // This has the same shape as above with the prefix ismaster, for example ismaster:h1.
            obj = TclString.newInstance("ismaster"+":"+nme.getBadHost());
            interp.setResult(obj);
	}
	catch (FailedHostContactException fce)
	{
	    // Each failure string from the exception becomes its own list element prefixed with
	    // cantcontact:. Failures a and b give the list cantcontact:a cantcontact:b.
	    Vector failures = fce.getResults();

            obj = TclList.newInstance();
	    Enumeration failures_enum = failures.elements();
	    while (failures_enum.hasMoreElements())
	    {
                TclList.append(interp, obj, TclString.newInstance("cantcontact"+":"+(String)failures_enum.nextElement()));
	    }
	    interp.setResult(obj);
	}
	catch (InterruptedNamingException ie)
	{
            // timedout is a bare string, not a list, and no Tcl error is raised.
            obj = TclString.newInstance("timedout");
            interp.setResult(obj);
	}
        catch (Exception e)
        {
            // The specific catches above must stay ahead of this one. It handles everything else,
            // including a null or wrongly typed action result, and reports the argument array
            // along with the exception.
            interp.setResult(ARRAYNEWSLAVE_FAILED);
            AdminJndiLogPolicy.POLICY.doActionException(e);
            AdminErrorHandler.instance().dispatchError(new Object[] {e,
                                         CCToolkit.arrayToSimpleString(arrayItems)
                                                      },
                              FAILED);
            throw new TclException(TCL.ERROR);
        }
    }
}
