/*
 * Implements a Tcl command that runs the MESSAGELIST action and returns one Tcl list per message,
 * headed by its to value and followed by {id value...} sublists for its other attributes. The
 * arguments from argv[1] are copied as strings, then a context key and the resolved context are
 * appended before the action map is asked. InvalidAttributesException and NoSuchAttributeException
 * get their own result strings, and any other exception a generic string with its message; each
 * raises a Tcl error.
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
import javax.naming.directory.Attributes;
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

public class MessageListCmd extends BaseCmd
{
    private static final String FAILED_GENERIC = "MessageList.generic:";
    private static final String FAILED_MISSING_DEST = "MessageList.missingdest";
    private static final String FAILED_UNKNOWN_ATT = "MessageList.unknownatt";
    private static final String FAILED_NOACTIONMAP = "MessageList.noactionmap";

    private static final String SUCCEEDED = "MessageList.succeeded";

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
		// Layout is the list elements, then the context key, then the context object, giving
		// length len+2.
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
			// Unlike the attribute commands, each Vector element here is a whole Attributes set,
			// one per message.
			Vector res = (Vector)(am.doAction(BaseActionMap.MESSAGELIST, bigArray));
			TclObject retval = TclList.newInstance();

			Enumeration resultEnum = res.elements();
			while (resultEnum.hasMoreElements())
			{
			    Attributes attrs = (Attributes)resultEnum.nextElement();
				TclObject val = TclList.newInstance();
				// The "to" value heads the entry and is left out of the attribute list
				TclList.append(interp, val, TclString.newInstance(attrs.remove("to").get().toString()));

			    // getAll yields the remaining Attribute objects, each turned into its own {id v1
			    // v2 ...} sublist. Example: to=q1, subject=hi gives {q1 {subject hi}}.
			    NamingEnumeration attrsEnum = attrs.getAll();
			    while (attrsEnum.hasMore())
			    {
			            Attribute fooAttr = (Attribute)attrsEnum.next();   
				        TclObject fooVal = TclList.newInstance();    
				        TclList.append(interp, fooVal, TclString.newInstance(fooAttr.getID()));
    						
					    NamingEnumeration idEnum = fooAttr.getAll();
					   
					    while (idEnum.hasMore())
					    {
					        TclList.append(interp, fooVal, TclString.newInstance(idEnum.next().toString()));
					    }
					    TclList.append(interp, val, fooVal);  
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
	        interp.setResult(FAILED_UNKNOWN_ATT + ": " + nsae.getMessage());
            throw new TclException(TCL.ERROR);
	    }
	    catch (Exception e)
	    {
	        // The message is appended straight after the colon in FAILED_GENERIC, so a null
	        // message reads as null.
	        interp.setResult(FAILED_GENERIC + e.getMessage());
            throw new TclException(TCL.ERROR);

		}


	}
}
