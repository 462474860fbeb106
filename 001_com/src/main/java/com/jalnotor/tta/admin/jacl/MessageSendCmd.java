/*
 * Implements a Tcl command that runs the MESSAGESEND action and returns its attributes as a Tcl
 * list of {id value...} sublists. The argument list from argv[1] is copied as strings and followed
 * by a context key and the resolved context, then passed to the action map's doAction. Specific
 * result strings cover InvalidAttributesException and NoSuchAttributeException from the action,
 * and a generic string with the exception message covers all others.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.NoSuchAttributeException;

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

public class MessageSendCmd extends BaseCmd
{
    private static final String FAILED_GENERIC = "MessageSend.generic:";
    private static final String FAILED_MISSING_DEST = "MessageSend.missingdest";
    private static final String FAILED_UNKNOWN_ATT = "MessageSend.unknownatt";
    private static final String FAILED_NOACTIONMAP = "MessageSend.noactionmap";

    private static final String SUCCEEDED = "MessageSend.succeeded";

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
		// For len list elements the array has len+2 slots; the last two hold the context key and
		// context object.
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
	        // The context failure is logged and dispatched, but no result string is set before the
	        // Tcl error.
	        throw new TclException(TCL.ERROR);

		}
		ActionMap am = getActionCache().getMapForObjectType("");
		if (am == null)
		{
		    interp.setResult(FAILED_NOACTIONMAP);
		    throw new TclException(TCL.ERROR);
		}
	    try
	    {
			// Each Vector element must be an Attribute; a null result or another element type
			// fails inside the try and gets the generic result. Example: status=[ok] gives
			// {{status ok}}.
			Vector res = (Vector)(am.doAction(BaseActionMap.MESSAGESEND, bigArray));
			TclObject retval = TclList.newInstance();

			Enumeration resultEnum = res.elements();
			while (resultEnum.hasMoreElements())
			{
				Attribute att = (Attribute)resultEnum.nextElement();
				TclObject val = TclList.newInstance();
				TclList.append(interp, val, TclString.newInstance(att.getID()));
                NamingEnumeration valuesEnum = att.getAll();
                while (valuesEnum.hasMore())
                {
                    TclList.append(interp, val, TclString.newInstance(valuesEnum.next().toString()));
                }
                TclList.append(interp, retval, val);
            }

	        interp.setResult(retval); 
        }
	    catch (InvalidAttributesException iae)
	    {
	        interp.setResult(FAILED_MISSING_DEST);
            	throw new TclException(TCL.ERROR);
	    }
	    catch (NoSuchAttributeException nsae)
	    {
	        // The exception message follows the colon and space, e.g. MessageSend.unknownatt: foo.
	        interp.setResult(FAILED_UNKNOWN_ATT + ": " + nsae.getMessage());
            throw new TclException(TCL.ERROR);
	    }
	    catch (Exception e)
	    {
	        // A null exception message becomes MessageSend.generic:null by string concatenation.
	        interp.setResult(FAILED_GENERIC + e.getMessage());
            throw new TclException(TCL.ERROR);

		}


	}
}
