/*
 * Implements a Tcl command that checks attribute values against an object type through the
 * validate action. The last argument goes to setupArgs and the one before it is a flat list of
 * attribute strings. With four or more arguments, the second names the class type whose action map
 * is used. The TFN root context is appended to the attribute array before the action runs. A
 * ValidationFailedException becomes a Tcl list describing each error, while other failures are
 * logged and dispatched to the error handler.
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
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Validates a list of attribute values for an object type.
 */

public class ValidateCmd extends BaseCmd
{
	public static final String VALIDATE_SUCESSFUL = "validatesuccessful";
	public static final String VALIDATE_ERROR = "validateerror";
	private static final String FAILED = "Validate.Failed";

	public void cmdProc(Interp interp, TclObject argv[]) throws TclException
	{
		// Too few arguments only set the result; no Tcl error is raised here.
		if (argv.length < 3)
		{
			interp.setResult("wrongnumberargserror");
			return;
		}
		setupArgs(interp, argv[argv.length - 1]);
		int inList = TclList.getLength(interp, argv[argv.length - 2]);
		String className = "";
		// With exactly three arguments the class name stays empty, which selects the action map
		// for the empty object type.
		if (argv.length > 3)
		{ // We have class-type
			className = argv[1].toString();
		}
		// The two extra slots pass the TFN root context under the key com.jalnotor.tta.admin.CONTEXT
		// after the attribute pairs.
		Object[] attList = new Object[inList + 2];
		// For example the list {name foo port 80} gives inList 4, so slots 0 to 3 hold the strings
		// and slots 4 and 5 the key and the context.
		for (int i = 0; i < inList; i++)
		{
			attList[i] =
				TclList
					.index(interp, argv[argv.length - 2], i)
					.toString();
		}
		attList[inList] = "com.jalnotor.tta.admin.CONTEXT";
		try
		{
			attList[inList + 1] =
				CCContextProvider.resolveToContextInTFN("");
		}
		catch (NamingException e1)
		{
			AdminJndiLogPolicy.POLICY.namingException(e1);
			AdminErrorHandler.instance().dispatchError(
				new Object[] { e1 },
				"BaseCmd.InitialContextFailed");
			// The failure is sent to the error handler, and the interpreter result is set to the
			// validation error result.
			interp.setResult(VALIDATE_ERROR);
			return;
		}
		ActionMap realValidate =
			getActionCache().getMapForObjectType(className);
		// A missing action map is the one case in this method that raises a Tcl error, with the
		// Validate.Failed key as result.
		if (realValidate == null)
		{
			interp.setResult(FAILED);
			throw new TclException(TCL.ERROR);
		}
		try
		{
			// Validation errors are reported through ValidationFailedException
			realValidate.doAction(
				BaseActionMap.VALIDATE,
				attList);
		}
		catch (ValidationFailedException e2)
		{
			// This is the result
			Vector errors = e2.getErrors();
			if (errors != null)
			{
				// Builds a flat list of keyword/value pairs. Each error starts with errortype and
				// attributename, followed by whichever of attributevalue, minimum and maximum are
				// non-null, then one possiblevalue pair per allowed value, e.g. errortype 3
				// attributename mode possiblevalue on possiblevalue off. Keys repeat across errors
				// and for possible values, so the list cannot be read as a dictionary with unique
				// keys.
				TclObject rList = TclList.newInstance();
				for (Enumeration en = errors.elements();
					en.hasMoreElements();
					)
				{
					ValidationError error =
						(ValidationError) en.nextElement();
					TclList.append(
						interp,
						rList,
						TclString.newInstance("errortype"));
					TclList.append(
						interp,
						rList,
						TclString.newInstance(
							Integer.toString(error.getErrorType())));
					TclList.append(
						interp,
						rList,
						TclString.newInstance("attributename"));
					TclList.append(
						interp,
						rList,
						TclString.newInstance(error.getAttributeName()));
                   String aVal = error.getAttributeValue();
                    if( aVal != null)
                    {
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance("attributevalue"));
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance( aVal));
                     }
                   String aMin = error.getMinimum();
                    if( aMin != null)
                    {
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance("minimum"));
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance( aMin));
                     }
                   String aMax = error.getMaximum();
                    if( aMax != null)
                    {
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance("maximum"));
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance( aMax));
                     }
                   String[] pv = error.getPossibleValues();
                    if( pv != null)
                    {
                      for( int i = 0; i < pv.length; i++)
                      {
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance("possiblevalue"));
                        TclList.append(
                            interp,
                            rList,
                            TclString.newInstance( pv[ i]));
                     }
                   }
				}
				interp.setResult(rList);
			}
			else
			{
				// An exception with no error vector gives the plain validation error result.
				interp.setResult(VALIDATE_ERROR);
			}
			return;
		}
		catch (Exception ex)
		{
			interp.setResult(VALIDATE_ERROR);
			// We always log this exception
			AdminJndiLogPolicy.POLICY.doActionException(ex);
			// channelize to the handlers
			AdminErrorHandler.instance().dispatchError(
				new Object[] {
					ex,
					CCToolkit.arrayToSimpleString(attList)},
				FAILED);
			return;
		}
		// Reached only when the action returned without throwing.
		interp.setResult(VALIDATE_SUCESSFUL);
	}

}
