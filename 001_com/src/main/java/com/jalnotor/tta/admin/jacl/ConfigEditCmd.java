/*
 * Applies a configuration edit through the config-edit action and returns the strings it yields as
 * a Tcl list. The command takes exactly three words. The second word is a list of arguments passed
 * through in order, followed by the context key and the context resolved from the empty name, and
 * the third word goes to setupArgs. A host-contact failure still returns its partial results as a
 * normal result. A bean modification failure returns its tag or message with a Tcl error. Anything
 * else sets CONFIGMODIFY_FAILED, is logged and dispatched, and raises a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.FailedHostContactException;
import com.jalnotor.tta.admin.common.actions.beans.BeanModificationException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 *  This implements the configedit shell command.
 */

public class ConfigEditCmd extends BaseCmd
{
	public static final String CONFIGMODIFY_FAILED = "configmodifyfailederror";
	public static final String NO_ARRAY_MASTER = "noarraymastererror";
	public static final String NO_CONFIGHOSTS = "noconfighostserror";
	private static final String FAILED = "ConfigEdit.Failed";

	
	public void cmdProc(
		Interp interp,
		TclObject[] argv)
		throws TclException
	{

		if (argv.length != 3)
		{
			interp.setResult("wrongnumberargserror");
			throw new TclException(1);
		}

		setupArgs(interp, argv[2]);
		final int numObjects = TclList.getLength(interp, argv[1]);
		Object[] args = new Object[numObjects + 2];
		for (int i = 0; i < numObjects; ++i)
		{
			args[i] = TclList.index(interp, argv[1], i).toString();
		}

		args[numObjects] = "com.jalnotor.tta.admin.CONTEXT";
		try
		{
			args[numObjects + 1] =
				CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e)
		{
			AdminJndiLogPolicy.POLICY.namingException(e);

			AdminErrorHandler.instance().dispatchError(
				new Object[] { e },
				"BaseCmd.InitialContextFailed");

			// No result tag is set on a context failure; the message goes through the error
			// handler before the Tcl error is raised.
			throw new TclException(1);
		}

		final ActionMap actionMap =
			getActionCache().getMapForObjectType("");
		if (actionMap == null)
		{
			interp.setResult(CONFIGMODIFY_FAILED);
			throw new TclException(1);
		}

		try
		{
			// Return Vector as a Tcl list
			Vector vector = (Vector)actionMap.doAction(BaseActionMap.CONFIGEDIT, args);

			TclObject TCL_result = TclList.newInstance();
			Enumeration en = vector.elements();
			while (en.hasMoreElements())
			{
				TclList.append(
					interp,
					TCL_result,
					TclString.newInstance(
						(String)en.nextElement()));
			}
			interp.setResult(TCL_result);
		}
		catch (FailedHostContactException e)
		{
			// Results gathered before the contact failure are returned as a list without raising a
			// Tcl error, so the script must inspect them itself.
			Vector results = e.getResults();
			TclObject TCL_result = TclList.newInstance();
			Enumeration en = results.elements();
			while (en.hasMoreElements())
			{
				TclList.append(
					interp,
					TCL_result,
					TclString.newInstance(
						(String)en.nextElement()));
			}
			interp.setResult(TCL_result);
		}
		catch (BeanModificationException e)
		{
			String tag = e.getI18nTag();
			// Falls back to the exception message when no i18n tag is attached.
			if (tag == null)
			{
				tag = e.getMessage();
			}
			interp.setResult(tag);
			throw new TclException(1);
		}
		catch (Exception e)
		{
			interp.setResult(CONFIGMODIFY_FAILED);

			AdminJndiLogPolicy.POLICY.doActionException(e);

			AdminErrorHandler.instance().dispatchError(
				new Object[] { e, CCToolkit.arrayToSimpleString(args)},
				FAILED);

			throw new TclException(1);
		}
	}
}
