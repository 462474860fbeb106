/*
 * Runs the bind action for a six-word Tcl command and returns its integer result as the Tcl
 * result. The second to fifth words become server, tmpdir, starttime and endtime key/value pairs.
 * The last word goes to setupArgs, and the context resolved from INITIAL_CONTEXT is added under
 * the context key. Each naming failure type, and an anonymous lookup failure, sets its own result
 * tag before raising a Tcl error; any other failure sets BIND_FAILED.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.AnonlookupFailedException;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 *  This implements the bind command for Jacl.
 */

public class BindCmd extends BaseCmd
{
	public static final String INITIAL_CONTEXT = "";
	public static final String BIND_FAILED = "bindfailed";

	public BindCmd()
	{
		super();
	}


	public void cmdProc(Interp interp, TclObject[] argv)
		throws TclException
	{

		if (argv.length != 6)
		{
			interp.setResult("wrongnumberargserror");
			throw new TclException(1);
		}

		setupArgs(interp, argv[argv.length - 1]);

		// Ten slots hold five key/value pairs, and the context value fills slot 9 only after
		// resolution succeeds.
		Object[] args = new Object[10];
		args[0] = "server";
		args[1] = argv[1].toString();
		args[2] = "tmpdir";
		args[3] = argv[2].toString();
		args[4] = "starttime";
		args[5] = argv[3].toString();
		args[6] = "endtime";
		args[7] = argv[4].toString();
		args[8] = "com.jalnotor.tta.admin.CONTEXT";

		try
		{
			args[9] = CCContextProvider.resolveToContextInTFN(INITIAL_CONTEXT);
		}
		catch (NamingException e)
		{
			interp.setResult("contextproblem");
			throw new TclException(1);
		}

		ActionMap actionMap = getActionCache().getMapForObjectType(getObjectType());
		if (actionMap == null)
		{
			interp.setResult("configproblem");
			throw new TclException(1);
		}

		try
		{
			Object obj = actionMap.doAction(BaseActionMap.BIND, args);
		
			// The action must return an Integer. Any other type throws ClassCastException, which
			// the final catch turns into BIND_FAILED.
			interp.setResult(TclString.newInstance(((Integer)obj).toString()));
		}
		catch (NameNotFoundException e)
		{
			interp.setResult("namenotfounderror");
			throw new TclException(1);
		}
		catch (ServiceUnavailableException e)
		{
			interp.setResult("serviceunavailable");
			throw new TclException(1);
		}
		catch (NoInitialContextException e)
		{
			interp.setResult("noinitialcontext");
			throw new TclException(1);
		}
		catch (CommunicationException e)
		{
			interp.setResult("commproblem");
			throw new TclException(1);
		}
		catch (ConfigurationException e)
		{
			interp.setResult("configproblem");
			throw new TclException(1);
		}
		catch (AnonlookupFailedException e)
		{
			interp.setResult("anonusererror");
			throw new TclException(1);
		}
		catch (Exception e)
		{
			interp.setResult(BIND_FAILED);
			throw new TclException(1);
		}
	}
	/**
	 * Subclasses may override this to look up the bind action under another object type.
	 */
	protected String getObjectType()
	{
		return "";
	}	
}
