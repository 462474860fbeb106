/*
 * Implements a Tcl command that lists several attributes through the action map and returns each
 * as a sublist of its ID followed by its values. The argv[1] list is copied into an array, a
 * context key and the resolved context are appended, and the map chosen by getObjectType runs
 * BaseActionMap.LISTATTS on it. Context and action failures are logged, dispatched to
 * AdminErrorHandler and raised as Tcl errors, while an AnonlookupFailedException only sets a
 * result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.AnonlookupFailedException;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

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

public class ListAttributesCmd extends BaseCmd
{

    public static final String INITIAL_CONTEXT = "";
    public static final String LISTATTS_FAILED = "listattsfailederror";

    private static final String FAILED = "ListAttributes.Failed";

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException
	{
	    if (argv.length != 3)
	    {
	        interp.setResult("wrongnumberargserror");
			  	throw new TclException(TCL.ERROR);
	    }
           
	    setupArgs(interp, argv[2]);
        int i;
		int len = TclList.getLength(interp, argv[1]);
		// The array holds the len list elements as strings, then the context key, then the context
		// object, so its length is len+2.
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
		    AdminJndiLogPolicy.POLICY.namingException(e);
	        AdminErrorHandler.instance().dispatchError(new Object[] { e }, "BaseCmd.InitialContextFailed");
	        // On a context failure the command sets the failure result and raises a Tcl error.
	        interp.setResult(LISTATTS_FAILED);
	        throw new TclException(TCL.ERROR);

		}
		// The map key comes from getObjectType, so a subclass can override it to run the same
		// listing against another action map.
		ActionMap am = getActionCache().getMapForObjectType(getObjectType());
		if (am == null)
		{
		    interp.setResult(FAILED);
		    throw new TclException(TCL.ERROR);
		}
	    try
	    {
			// The result must be a Vector of Attribute; a null result fails at elements() and
			// lands in the generic catch. Example: cn=[a] and mail=[x, y] give {{cn a} {mail x
			// y}}.
			Vector attrs = (Vector)am.doAction(BaseActionMap.LISTATTS, bigArray);
			TclObject retval = TclList.newInstance();
			Enumeration attrEnum = attrs.elements();

			while (attrEnum.hasMoreElements())
			{
				Attribute attr = (Attribute)attrEnum.nextElement();
				TclObject val = TclList.newInstance();
				TclList.append(interp, val, TclString.newInstance(attr.getID()));
				NamingEnumeration idEnum = attr.getAll();
				while (idEnum.hasMore())
				{
					TclList.append(interp, val, TclString.newInstance(idEnum.next().toString()));
				}
				TclList.append(interp, retval, val);
			}
            interp.setResult(retval);
	    }
	    catch (AnonlookupFailedException alfe)
	    {
	        interp.setResult("anonusererror");
	    }
	    catch (Exception e)
	    {
	        interp.setResult(LISTATTS_FAILED);
		  	AdminJndiLogPolicy.POLICY.doActionException(e);
  	        AdminErrorHandler.instance().dispatchError(new Object[] { e, CCToolkit.arrayToSimpleString(bigArray)}, FAILED);
            throw new TclException(TCL.ERROR);

		}


	}
	/**
	 * Default action-map key for this command, returning INITIAL_CONTEXT.
	 */
	protected String getObjectType() {
	    return INITIAL_CONTEXT;
	}
}
