/*
 * Fetches configuration attributes from one host through the config-list action and returns them
 * as a Tcl list of lists. The command takes exactly four words: the command name, a list of
 * attribute names, a list whose second element is the host name, and a last word for setupArgs.
 * Each attribute returned becomes a sublist of its ID followed by all of its values. Host-contact
 * and command-host failures map to fixed result tags, and a bean modification failure maps to its
 * tag or message. Anything else maps to CONFIGLIST_FAILED with logging, and every one of these
 * failures raises a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.CommandHostException;
import com.jalnotor.tta.admin.common.actions.FailedHostContactException;
import com.jalnotor.tta.admin.common.actions.beans.BeanModificationException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/*
 *  This implements the configuration list shell command.
 *  This method assumes the first argument will be a Tcl list of
 *  attribute names.
 */

public class ConfigListCmd extends BaseCmd
{
	public static final String CONFIGLIST_FAILED = "configlistfailederror";
	public static final String CONTACT_FAILED = "contacthostfailederror";
	public static final String NO_LISTCONFIGHOST = "nolistconfighosterror";
	private static final String FAILED = "ConfigList.Failed";

	public void cmdProc(Interp interp, TclObject[] argv)
		throws TclException
	{
		if (argv.length != 4)
		{
			interp.setResult("wrongnumberargserror");
			throw new TclException(1);
		}

		setupArgs(interp, argv[3]);

		// The layout is {"*configlist", names, "ttahostname", host, context key, context}.
		Object[] args = new Object[6];
		args[0] = "*configlist";

		int m = TclList.getLength(interp, argv[1]);
		String[] paramList = new String[m];
		for (int i = 0; i < m; i++)
			paramList[i] = TclList.index(interp, argv[1], i).toString();
		args[1] = paramList;

		args[2] = "ttahostname";
		// Takes index 1, so for the list {host alpha} the host value is "alpha" and the first
		// element is ignored.
		args[3] = TclList.index(interp, argv[2], 1).toString();

		args[4] = "com.jalnotor.tta.admin.CONTEXT";
		try
		{
			args[5] = CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e)
		{
			AdminJndiLogPolicy.POLICY.namingException(e);

			AdminErrorHandler.instance().dispatchError(
				new Object[] { e },
				"BaseCmd.InitialContextFailed");

			throw new TclException(1);
		}

		final ActionMap actionMap =
			getActionCache().getMapForObjectType(
				"");

		if (actionMap == null)
		{
			interp.setResult(CONFIGLIST_FAILED);
			throw new TclException(1);
		}

		try
		{
			Vector v = (Vector)actionMap.doAction(BaseActionMap.CONFIGLIST, args);
			
			TclObject TCL_result = TclList.newInstance();
			Enumeration en = v.elements();
			while (en.hasMoreElements())
			{
				// Elements must be JNDI Attributes. An ID of port with values 80 and 8080 gives
				// the sublist {port 80 8080}.
				Attribute attr = (Attribute)en.nextElement();
				TclObject oneAttr = TclList.newInstance();
				TclList.append(
					interp,
					oneAttr,
					TclString.newInstance(attr.getID()));

				// A NamingException while reading the values ends up in the final catch as
				// CONFIGLIST_FAILED.
				NamingEnumeration ne = attr.getAll();
				while (ne.hasMore())
				{
					TclList.append(
						interp,
						oneAttr,
						TclString.newInstance(ne.next().toString()));
				}

				// Appending the sublist as one element keeps each attribute's values grouped
				// together.
				TclList.append(interp, TCL_result, oneAttr);
			}
			interp.setResult(TCL_result);
		}
		catch (BeanModificationException e)
		{
			String tag = e.getI18nTag();
			if (tag == null)
			{
				tag = e.getMessage();
			}
			interp.setResult(tag);
			throw new TclException(1);
		}
		catch (FailedHostContactException e)
		{
			interp.setResult("configlist_nocontact");
			throw new TclException(1);
		}
		catch (CommandHostException e)
		{
			interp.setResult("configlist_nohost");
			throw new TclException(1);
		}
		catch (Exception e)
		{
			interp.setResult(CONFIGLIST_FAILED);

			AdminJndiLogPolicy.POLICY.doActionException(e);

			AdminErrorHandler.instance().dispatchError(
				new Object[] { e, CCToolkit.arrayToSimpleString(args)},
				FAILED);

			throw new TclException(1);
		}
	}
}
