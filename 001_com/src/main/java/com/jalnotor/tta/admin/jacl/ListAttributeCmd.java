/*
 * Implements a Tcl command that fetches one attribute through the action map and returns that
 * attribute's values as a flat Tcl list. The argv[1] list elements are copied as strings into an
 * array, a context key and the resolved context are appended, and the array goes to doAction with
 * BaseActionMap.LISTATT. A null action result, a missing map or any failure ends in a Tcl error
 * with a result string.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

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

public class ListAttributeCmd extends BaseCmd
{

    public static final String INITIAL_CONTEXT = "";
    public static final String LISTATT_FAILED = "listattfailederror";

    private static final String FAILED = "ListAttributes.Failed";

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException
	{
	    // argv[0] is the command name, so exactly two arguments are accepted: the list at argv[1]
	    // and the value handed to setupArgs at argv[2].
	    if (argv.length != 3)
	    {
	        interp.setResult("wrongnumberargserror");
			  	throw new TclException(TCL.ERROR);
	    }
           
	    setupArgs(interp, argv[2]);
        int i;
		int len = TclList.getLength(interp, argv[1]);
		// Two extra slots follow the list elements: a two-element list gives {e0, e1, key,
		// context}, length 4.
		Object[] bigArray = new Object[len+2];

		for(i=0; i < len; i++)
		    bigArray[i] = TclList.index(interp, argv[1], i).toString();

		bigArray[len] = "com.jalnotor.tta.admin.CONTEXT";
		try
		{
		    bigArray[len+1] = CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e)
		{
		    // The error is logged and dispatched under BaseCmd.InitialContextFailed, and the
		    // command fails without setting its own result string.
		    AdminJndiLogPolicy.POLICY.namingException(e);
	        AdminErrorHandler.instance().dispatchError(new Object[] { e }, "BaseCmd.InitialContextFailed");
	        throw new TclException(TCL.ERROR);

		}
		ActionMap am = getActionCache().getMapForObjectType(INITIAL_CONTEXT);
		if (am == null)
		{
		    interp.setResult(FAILED);
		    throw new TclException(TCL.ERROR);
		}
	    try
	    {
			Object res = am.doAction(BaseActionMap.LISTATT, bigArray);
			// A non-null result is cast to Attribute; any other type throws ClassCastException,
			// which the catch below handles. Example: values x and y give the Tcl list {x y}.
			if(res != null)
			{
			    Attribute attr = (Attribute)res;
			    TclObject retval = TclList.newInstance();
			    NamingEnumeration idEnum = attr.getAll();
			    while (idEnum.hasMore())
			    {
			        TclList.append(interp, retval, TclString.newInstance(idEnum.next().toString()));
			    }
			    interp.setResult(retval);
			    return;
			}
	    }
	    catch (Exception e)
	    {
	        // Any action failure sets this result and fails the command with a Tcl error.
	        interp.setResult(LISTATT_FAILED);
		  	AdminJndiLogPolicy.POLICY.doActionException(e);
  	        AdminErrorHandler.instance().dispatchError(new Object[] { e, CCToolkit.arrayToSimpleString(bigArray)}, FAILED);

	        throw new TclException(TCL.ERROR);

		}

		// Reached only when doAction returns null, since every other path returns or throws.
		interp.setResult("nosuchattributeerror");
		throw new TclException(TCL.ERROR);
	}
}
