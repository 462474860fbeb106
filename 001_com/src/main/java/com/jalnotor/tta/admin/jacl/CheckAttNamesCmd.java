/*
 * Validates attribute names through the check-attribute-names action and reports the outcome as a
 * Tcl result. The elements of the second word's list become the leading arguments, followed by the
 * context key and the resolved context, and the third word goes to setupArgs. A normal return
 * gives "validatesuccessful". A ValidationFailedException is turned into a flat list of key/value
 * pairs describing each error that is reported. Any other failure sets "validateerror", is logged
 * and dispatched, and raises a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.ValidationError;
import com.jalnotor.tta.admin.common.actions.ValidationFailedException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 *  This implements the checkattnames shell command.
 */
public class CheckAttNamesCmd extends BaseCmd
{
	private static final String FAILED = "CheckAttNames.Failed";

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
		// Two extra slots follow the names, so for the list {a b} the array is {"a", "b", context
		// key, context}.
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
			// No result tag is set here; the failure is logged and dispatched to the error handler
			// before the Tcl error is raised.
			AdminJndiLogPolicy.POLICY.namingException(e);
	
			AdminErrorHandler.instance().dispatchError(new Object[] { e },
				"BaseCmd.InitialContextFailed");
	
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
			actionMap.doAction(BaseActionMap.CHECKATTNAMES, args);
		}
		catch (ValidationFailedException e)
		{
			Vector v = e.getErrors();
			if (v == null)
			{
				interp.setResult("validateerror");
			}
			else
			{
				// Stays false when every error is of type 2, and in that case validation counts as
				// successful.
				boolean error = false;
				// All errors share one flat list, for example: errortype 1 attributename size
				// minimum 0 maximum 10 errortype 3 attributename mode possiblevalue on
				// possiblevalue off.
				TclObject TCL_result = TclList.newInstance();
				Enumeration en = v.elements();
				while (en.hasMoreElements())
				{
					ValidationError ve = (ValidationError)en.nextElement();
	
					// errors of type 2 are not reported
					if (ve.getErrorType() != 2)
					{
						error = true;

						// return a Tcl list of the validation errors

						TclList.append(interp, TCL_result, 
							TclString.newInstance("errortype"));
						String errortype = Integer.toString(ve.getErrorType());
						TclList.append(interp, TCL_result, 
							TclString.newInstance(errortype));

						TclList.append(interp, TCL_result, 
							TclString.newInstance("attributename"));
						String attrname = ve.getAttributeName();
						TclList.append(interp, TCL_result, 
							TclString.newInstance(attrname));

						String attrval = ve.getAttributeValue();
						// The value, minimum and maximum pairs appear only when the error supplies
						// them.
						if (attrval != null)
						{
							TclList.append(interp, TCL_result, 
								TclString.newInstance("attributevalue"));
							TclList.append(interp, TCL_result, 
								TclString.newInstance(attrval));
						}

						String min = ve.getMinimum();
						if (min != null)
						{
							TclList.append(interp, TCL_result, 
								TclString.newInstance("minimum"));
							TclList.append(interp, TCL_result, 
								TclString.newInstance(min));
						}

						String max = ve.getMaximum();
						if (max != null)
						{
							TclList.append(interp, TCL_result, 
								TclString.newInstance("maximum"));
							TclList.append(interp, TCL_result, 
								TclString.newInstance(max));
						}

						String[] values = ve.getPossibleValues();
						if (values != null)
						{
							// Each possible value gets its own "possiblevalue" key, so callers
							// must read the list as pairs rather than expect one list of choices.
							for (int i = 0; i < values.length; ++i)
							{
								TclList.append(interp, TCL_result, 
									TclString.newInstance("possiblevalue"));
								TclList.append(interp, TCL_result, 
									TclString.newInstance(values[i]));
							}

						}
					}
				}

				if (error)
					interp.setResult(TCL_result);
				else
					interp.setResult("validatesuccessful");
			}
	
			// Returning here keeps the final line from replacing the error list with
			// "validatesuccessful".
			return;
		}
		catch (Exception e)
		{
			interp.setResult("validateerror");
	
			AdminJndiLogPolicy.POLICY.doActionException(e);
	
			AdminErrorHandler.instance().dispatchError(
				new Object[] { e, CCToolkit.arrayToSimpleString(args) },
				FAILED);
	
			throw new TclException(1);
		}
	
		interp.setResult("validatesuccessful");
	}
}
