/*
 * Asks the check-object-exists action about the objects named in the second word's list and
 * returns its answer as a Tcl list of strings. The argument array holds the names, then the
 * context key, then the context resolved from the empty name; the third word goes to setupArgs.
 * Context, action-map and action failures each set a result tag and raise a Tcl error. Context and
 * action failures are also logged and dispatched.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 *  This implements the checkobjexists shell command.
 */
public class CheckObjectExistsCmd extends BaseCmd
{
	public static final String CHECK_FAILED = "checkobjfailederror";
	private static final String FAILED = "CheckObjectExists.Failed";
	
	public void cmdProc(Interp interp,
		TclObject[] argv)
		throws TclException
	{
		if (argv.length < 3)
		{
			interp.setResult("wrongnumberargserror");
			return;
		}
	
		setupArgs(interp, argv[2]);
	
		final int numObjects = TclList.getLength(interp, argv[1]);
		// The two slots after the names hold the context key and the context.
		Object[] args = new Object[numObjects + 2];	
		
		for (int i = 0;  i < numObjects; ++i) 
		{
			args[i] = TclList.index(interp, argv[1], i).toString();
		}
	
		args[numObjects] = "com.jalnotor.tta.admin.CONTEXT";
		try
		{
			args[numObjects+1] = CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e)
		{
			AdminJndiLogPolicy.POLICY.namingException(e);
	
			AdminErrorHandler.instance().dispatchError(new Object[] { e },
				"BaseCmd.InitialContextFailed");
	
			// Sets a failure result and raises a Tcl error.
			interp.setResult(CHECK_FAILED);
			throw new TclException(1);
		}
	
		
		final ActionMap actionMap =
			getActionCache().getMapForObjectType("");
		if (actionMap == null)
		{
			interp.setResult(FAILED);
			throw new TclException(1);
		}
		
		try
		{
			Object results =
				actionMap.doAction(BaseActionMap.CHECKOBJECTEXISTS, args);
			// A null answer leaves the interpreter result as it was and reports no error.
			if (null == results)
			{
				return;
			}

			// return Vector as a Tcl list
			final Vector v = (Vector)results;
			TclObject TCL_result = TclList.newInstance();
			Enumeration en = v.elements();
			while (en.hasMoreElements())
			{
				TclList.append(interp, TCL_result,
					TclString.newInstance((String)en.nextElement()));
			}
			interp.setResult(TCL_result);
		}
		catch (Exception e)
		{
			interp.setResult(CHECK_FAILED);
	
			AdminJndiLogPolicy.POLICY.doActionException(e);
	
			AdminErrorHandler.instance().dispatchError(
				new Object[] { e, CCToolkit.arrayToSimpleString(args) },
				FAILED);
	
			throw new TclException(1);	
		}
	}
}
