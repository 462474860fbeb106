/*
 * Implements a Tcl command that adds license keys and reports a per-key outcome. It checks that
 * the command has exactly three words and passes the role to setupArgs. It then builds an argument
 * array holding the keys, a context name and the default naming context, and runs the LICENSEADD
 * action from the action map for object type "". A returned Vector becomes one space-separated
 * result string. Each naming or directory failure maps to a fixed error token that is raised as
 * TCL.ERROR.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.license.InvalidKeyException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SchemaViolationException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class LicenseAddCmd extends BaseCmd{
	// command arguments come as follows: <licensekeylist> <role>
	public static final String ARRAYMODIFY_FAILED = "arraymodifyfailederror";
	public static final String ARRAY_MODIFIED = "licenseaddsuccess";
	public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";
	
	/**
	 * Following the Jacl convention, args[0] is the command word, so args[1] is the key list and
	 * args[2] is the role.
	 */
	public void cmdProc(Interp interp, TclObject[] args) throws TclException 
	{
		// handle command arguments
		if (args.length != 3)
		{
			// The result holds a short token rather than readable text, so Tcl scripts can compare
			// it directly.
			interp.setResult("wrongnumberargserror");
			throw new TclException(TCL.ERROR);
		}
		
		setupArgs(interp, args[2]);

		// parse out the license key list
		int keylength = TclList.getLength(interp, args[1]);
		
		// Set up the parameters for the action.
		Object[] params = new Object[keylength+2]; // array of license keys + context name + context
		// The parameters are the license keys followed by the context name and the context
		
		for (int i=0; i<keylength;i++)
		{
			// For the key list "K1 K2", params ends up as {"K1", "K2", context name, context}, so
			// the context name is always at index keylength.
			params[i] = TclList.index(interp, args[1],i).toString();
		}
		// Pass the peer host on to the action as a system property
		String localhostname = BootstrapValues.instance().getPeerHost();
		// The property is set on the whole JVM before the action runs, so every later reader in
		// the process sees it, not only this action.
		System.getProperties().put("lorranix.config.host.dns.peer", localhostname);
		
		params[keylength] = "com.jalnotor.tta.admin.CONTEXT";
		
		try {
			// A NamingException here stops the command before any action runs.
			params[keylength+1] = CCContextProvider.getDefaultContext();
		} catch (NamingException e)
		{
			interp.setResult("contextproblem");
			throw new TclException(TCL.ERROR);			
		}
		
		// now call the action to add the license keys
		ActionMap am =null;
		Object rc = null;

		am = this.getActionCache().getMapForObjectType("");
		if (am != null)
		{
			try
			{
				// The specific naming exceptions are caught before the general Exception, so each
				// gets its own token; anything else becomes ARRAYMODIFY_FAILED.
				rc = am.doAction(BaseActionMap.LICENSEADD,params);
			} catch (AttributeModificationException e) {
				interp.setResult("attnotmodifiederror");
				throw new TclException(TCL.ERROR);				
			} catch (SchemaViolationException e) {
				interp.setResult("schemaviolationerror");
				throw new TclException(TCL.ERROR);				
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
			catch (InvalidAttributesException e) {
				interp.setResult("invalidattributeserror");
				throw new TclException(TCL.ERROR);	
			}
			catch (Exception e) {
				interp.setResult(ARRAYMODIFY_FAILED);
				throw new TclException(TCL.ERROR);
			}
			if (rc != null  && rc instanceof Vector)
			{
				StringBuffer result = new StringBuffer();
				Vector rcvector = (Vector)rc;
				Enumeration e = rcvector.elements();
				
				while ((e!=null) && (e.hasMoreElements()))
				{
					  Object element = e.nextElement();
					  // A plain element is added as its text, an InvalidKeyException as
					  // "licensekey_" plus its message, and any other exception as a generic
					  // token. Each entry is followed by a space, so ["ok", invalid key with
					  // message m] gives "ok licensekey_m ".
					  if (!(element instanceof Exception))
					  {
						  result.append(element.toString());
					  }
					  else {
						  // handle the exception 
						  if (element instanceof InvalidKeyException) {
							  result.append("licensekey_"+ ((InvalidKeyException)element).getMessage());
						  } else
							  result.append("licensekeygenericexception");
					  }
					  result.append(" ");
				}
				interp.setResult(result.toString());
			} else
			{
				// Here the failure token is set and the method returns normally without a
				// TclException, so callers must check the result text.
				interp.setResult(ARRAYMODIFY_FAILED);
			}			
		}
		else
		{
			// With no action map there is nothing to run, so the command fails with TCL.ERROR.
			interp.setResult(ARRAYMODIFY_FAILED);
			throw new TclException(TCL.ERROR);
		}
	}
}
