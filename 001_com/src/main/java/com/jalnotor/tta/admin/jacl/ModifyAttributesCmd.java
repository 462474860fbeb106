/*
 * Implements a Tcl command that applies attribute changes through the action map's MODIFYATTS
 * action and reports objectmodifiedmsg on success. The arguments from argv[1] are copied as
 * strings and followed by a context key and the resolved context, and the action's return value is
 * not used.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ContentValidationException;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/** 
 *  A Tcl command.
 *  @see BaseCmd
 */

public class ModifyAttributesCmd extends BaseCmd
{
    public static final String INITIAL_CONTEXT = "";
    
    public static final String MODIFY_FAILED = "modifyfailederror";
    public static final String OBJECT_MODIFIED = "objectmodifiedmsg";
    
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
		    // A context failure sets contextproblem and raises a Tcl error; it is logged but not
		    // dispatched.
		    interp.setResult("contextproblem");
		    AdminJndiLogPolicy.POLICY.namingException(e);
	        throw new TclException(TCL.ERROR);

		}
		ActionMap am = getActionCache().getMapForObjectType(INITIAL_CONTEXT);
		if (am == null)
		{
		    interp.setResult(MODIFY_FAILED);
		    throw new TclException(TCL.ERROR);
		}
	    try
	    {
	        am.doAction(BaseActionMap.MODIFYATTS, bigArray);
        }
        catch (ContentValidationException cve)
        {
    		// Only the exact error code Server.GroupValidationFailed selects validatinggrouperror;
    		// any other code gives validatingobjecterror.
    		if (cve.getErrorCode().equals("Server.GroupValidationFailed"))
	            interp.setResult("validatinggrouperror");
    		else
    	        interp.setResult("validatingobjecterror");
            return;
        }
	    catch (Exception e)
	    {
	        interp.setResult(MODIFY_FAILED);
		  	AdminJndiLogPolicy.POLICY.doActionException(e);
		    throw new TclException(TCL.ERROR);

		}

        interp.setResult(OBJECT_MODIFIED);
	}
}
