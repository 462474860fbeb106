/*
 * Implements a Tcl command that lists the names bound under one name through the action map's
 * LISTCONTEXT action. The name from argv[1] goes into a fixed four-slot array after a dn key,
 * followed by the context key and the resolved context. The returned enumeration of NameClassPair
 * entries becomes a Tcl list of names.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** 
 *  A Tcl command.
 *  @see BaseCmd
 */

public class ListContextCmd extends BaseCmd
{
    public static final String LISTCTX_FAILED = "listctxfailederror";

    private static final String FAILED = "ListContext.Failed";

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException
	{
	    if (argv.length != 3)
	    {
	        interp.setResult("wrongnumberargserror");
			throw new TclException(TCL.ERROR);
	    }
           
	    setupArgs(interp, argv[2]);
		Object[] bigArray = new Object[4]; // (1) the "dn" key and (2) the name to list,
		                        // (3) the context key and (4) the context object
		bigArray[0] = "dn";
		bigArray[1] = argv[1].toString();
		bigArray[2] = "com.jalnotor.tta.admin.CONTEXT";
		
		try
		{
			bigArray[3] = CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e)
		{
		    // A context failure sets contextproblem and returns without a Tcl error, so the
		    // calling script continues.
		    interp.setResult("contextproblem");
		    AdminJndiLogPolicy.POLICY.namingException(e);
    	    AdminErrorHandler.instance().dispatchError(new Object[] { e}, "BaseCmd.InitialContextFailed");
	        return;
		}
		ActionMap am = getActionCache().getMapForObjectType("");
		if (am == null)
		{
		    interp.setResult(FAILED);
		    throw new TclException(TCL.ERROR);
		}
	    try
	    {
			Object res = am.doAction(BaseActionMap.LISTCONTEXT, bigArray);
			// The cast assumes a NamingEnumeration; any other type or a null result is caught
			// below as LISTCTX_FAILED.
			NamingEnumeration nenum = (NamingEnumeration)res;
            
            TclObject result = TclList.newInstance();
            if (nenum.hasMore())
            {
				while (nenum.hasMore())
					TclList.append(interp, result, TclString.newInstance(((NameClassPair)nenum.next()).getName()));
            }
            else
            {
                // An empty listing still returns a one-element list, e.g. ou=x gives {{ou=x has no
                // contents.}}.
                TclList.append(interp, result, TclString.newInstance(bigArray[1] + " has no contents."));
            }
            interp.setResult(result);
	    }
	    catch (Exception e)
	    {
	        interp.setResult(LISTCTX_FAILED);
		  	AdminJndiLogPolicy.POLICY.doActionException(e);
  	        // Only the exception and the listed name are dispatched, not the whole array.
  	        AdminErrorHandler.instance().dispatchError(new Object[] { e, bigArray[1]}, FAILED);
		    throw new TclException(TCL.ERROR);

		}


	}
}
