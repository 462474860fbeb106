/*
 * Runs the passcache sync action for the empty object type and sets the Tcl result to "0" on
 * success. A missing action map sets "passcachesync" and raises a Tcl error; a NamingException
 * propagates unchanged; any other failure sets the inherited default failure result and raises a
 * Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class PasscacheSyncCmd extends BasePasscacheCmd
{
	private static final String FAILED = "passcachesync";
	
	public PasscacheSyncCmd()
	{
		super(FAILED);
	}
	
	public void namingCmdProc(Interp interp, TclObject[] argv) throws TclException, NamingException 
	{
		// Extract passcache elements and connection
		Object[] args = getArguments(interp,argv);
		ActionMap actionMap = getActionCache().getMapForObjectType("");
		
		// Check to make sure the actionMap was not null
		if(actionMap == null) 
		{
			interp.setResult(FAILED);
			throw new TclException(TCL.ERROR);
		}
		
		try 
		{
			Vector lookupResults = 
				(Vector) actionMap.doAction(BaseActionMap.PASSCACHESYNC,args);
			
			// "0" signals success, as in the other passcache commands.
			interp.setResult("0");	
		}
		catch(Exception e) 
		{
			// We need to check if its a naming exception 
			if(e instanceof NamingException)
			{
				throw (NamingException)e;
			} 
			else
			{
				interp.setResult(defaultFailureResult);
				throw new TclException(TCL.ERROR);
			}
		}
	}

}
