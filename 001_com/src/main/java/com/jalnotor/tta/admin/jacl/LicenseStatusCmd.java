/*
 * Implements a Tcl command that fetches license status for a list of servers. It needs exactly
 * three words: the server list and the role. It sends "*configlist", the server array, the context
 * name and the default context to the LICENSESTATUS action. Each string in the returned Vector
 * becomes one element of a Tcl list. Errors become fixed tokens raised as TCL.ERROR.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class LicenseStatusCmd extends BaseCmd {
// command arguments come as follows: <configlist> <role>
	
	public static final String LICENSESTATUS_FAILED = "licensestatusfailederror";
	
	public void cmdProc(Interp interp, TclObject[] args) throws TclException 
	{
			// handle command arguments
			if (args.length != 3)
			{
				interp.setResult("wrongnumberargserror");
				throw new TclException(TCL.ERROR);
			}
			
			setupArgs(interp, args[2]);
			
			// parse out the cllist
			Object[] params = new Object[4]; 
			// The parameters are the list type, the list of servers, the context name and the context
			params[0] = "*configlist";
			// The Tcl list of servers is copied element by element into a String[] that the action
			// receives whole in params[1].
			int length = TclList.getLength(interp, args[1]);
			String[] lserver = new String[length];
			for (int i=0; i<length;i++)
			{
				lserver[i] = TclList.index(interp, args[1],i).toString();
			}
			params[1] = lserver;
			params[2] = "com.jalnotor.tta.admin.CONTEXT";
			try {
				params[3] = CCContextProvider.getDefaultContext();
			} catch (NamingException e)
			{
				interp.setResult("contextproblem");
				throw new TclException(TCL.ERROR);			
			}
			//now call the action to fetch the license status
			ActionMap am =null;
			Object rc = null;
			
			am = this.getActionCache().getMapForObjectType("");
			
			if (am != null)
			{
				try
				{
					// A null result, a non-Vector result or a non-String element throws inside the
					// try block and is reported as LICENSESTATUS_FAILED.
					rc = am.doAction(BaseActionMap.LICENSESTATUS,params);

					Vector search = (Vector)rc;
					Enumeration e = search.elements();
					TclObject tclresult = TclList.newInstance();
					while ((e!=null) && (e.hasMoreElements()))
					{

					  // Appending each string as a TclString keeps it as one list element whatever
					  // it contains.
					  TclList.append(interp,tclresult,TclString.newInstance((String)e.nextElement()));					
					}
					interp.setResult(tclresult);
				} catch (ServiceUnavailableException e) {
					interp.setResult("serviceunavailable");
					throw new TclException(TCL.ERROR);	
				} 
				catch ( NoInitialContextException e) {
					interp.setResult("noinitialcontext");
					throw new TclException(TCL.ERROR);	
				}
				catch (CommunicationException e) {
					interp.setResult("commproblem");
					throw new TclException(TCL.ERROR);	
				}
				catch (ConfigurationException e) {
					interp.setResult("configproblem");
					throw new TclException(TCL.ERROR);	
				}
				catch (Exception e) {
					interp.setResult(LICENSESTATUS_FAILED);
					// Only this catch-all branch logs the cause. The specific naming errors above
					// leave just their token.
					AdminMiscLogPolicy.POLICY.operationFailed("Could not obtain status result", e);
					
					throw new TclException(TCL.ERROR);
				}
				
			}
			else
			{
				// Without an action map the command fails with the same token used for unexpected
				// errors.
				interp.setResult(LICENSESTATUS_FAILED);
				throw new TclException(TCL.ERROR);
			}
			
		}
	
}
