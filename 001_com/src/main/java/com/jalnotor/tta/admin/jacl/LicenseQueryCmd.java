/*
 * Implements a Tcl command that queries licenses on a list of servers. It reads a server list from
 * args[1], a role from args[2] and a quantity list from args[3]. These become a parameter array of
 * "*configlist", the server array, the context name, the default context and then each quantity as
 * a string. The LICENSEQUERY action runs, and its Vector of strings is returned as a Tcl list.
 * Naming failures and the three primary and concurrent-user exceptions map to fixed error tokens
 * raised as TCL.ERROR.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.NoPrimaryException;
import com.jalnotor.tta.admin.common.actions.NotConcurrentUserException;
import com.jalnotor.tta.admin.common.actions.NotOnPrimaryException;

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

public class LicenseQueryCmd extends BaseCmd {
	// command arguments come as follows: <callList> <role> <quatitylist>

	private static final String LICENSEQUERY_FAILED = "licensequeryfailederror";
	private static final String NOT_ON_PRIMARY = "notonprimary";
	private static final String NOT_CONCURRENT_USER = "notconcurrentuser";
	private static final String NO_PRIMARY = "noprimary";
	
	/**
	 * The method reads args[1] through args[3], so the command needs at least four words. With
	 * quantities "5 10", params has 6 slots and the quantities go in params[4] and params[5].
	 */
	public void cmdProc(Interp interp, TclObject[] args) throws TclException {
		// handle command arguments

		setupArgs(interp, args[2]);

		// parse out the call list
		Object[] params = new Object[4 + TclList.getLength(interp,args[3])];
		// The parameters are the list type, the list of servers, the context name,
		// the context and then the quantities
		params[0] = "*configlist";
		int length = TclList.getLength(interp, args[1]);
		String[] lserver = new String[length];
		for (int i = 0; i < length; i++) {
			// The whole server list is passed as a single String[] in params[1], not spread across
			// slots.
			lserver[i] = TclList.index(interp, args[1], i).toString();
		}
		params[1] = lserver;
		params[2] = "com.jalnotor.tta.admin.CONTEXT";
		try {
			params[3] = CCContextProvider.getDefaultContext();
		} catch (NamingException e) {
			interp.setResult("contextproblem");
			throw new TclException(TCL.ERROR);
		}

		// length is reused here for the quantity list, and its value sets the last filled index, 3
		// + length.
		length = TclList.getLength(interp, args[3]);
		for (int i=0; i<length;i++)
		{
			params[4+i] = TclList.index(interp,args[3],i).toString();
		}
		
		// now call the action to query the licenses
		ActionMap am =null;
		Object rc = null;

		am = this.getActionCache().getMapForObjectType("");

		if (am != null) {

			try {
				// The result is cast to Vector and each element to String. A null or other type
				// throws inside the try block and ends up as LICENSEQUERY_FAILED.
				rc = am.doAction(BaseActionMap.LICENSEQUERY, params);

				Vector search = (Vector) rc;
				Enumeration e = search.elements();
				TclObject tclresult = TclList.newInstance();

				while (((e != null) && (e.hasMoreElements()))) {

					// Each string is added as one Tcl list element, even if it contains spaces.
					TclList
							.append(interp, tclresult, TclString.newInstance(
									(String) e.nextElement()));
				}
				interp.setResult(tclresult);

			} catch (ServiceUnavailableException e) {
				interp.setResult("serviceunavailable");
				throw new TclException(TCL.ERROR);
			} catch (NoInitialContextException e) {
				interp.setResult("noinitialcontext");
				throw new TclException(TCL.ERROR);
			} catch (CommunicationException e) {
				interp.setResult("commproblem");
				throw new TclException(TCL.ERROR);
			} catch (ConfigurationException e) {
				interp.setResult("configproblem");
				throw new TclException(TCL.ERROR);
			} catch (NotConcurrentUserException e) {
				// These three action exceptions each map to their own private token, separate from
				// the naming errors above.
				interp.setResult(NOT_CONCURRENT_USER);
				throw new TclException(TCL.ERROR);
			} catch (NoPrimaryException e) {
				interp.setResult(NO_PRIMARY);
				throw new TclException(TCL.ERROR);
			} catch (NotOnPrimaryException e) {
				interp.setResult(NOT_ON_PRIMARY);
				throw new TclException(TCL.ERROR);
			} catch (Exception e) {
				interp.setResult(LICENSEQUERY_FAILED);
				throw new TclException(TCL.ERROR);
			}

		} else {
			// A missing action map fails with the same token as an unexpected exception, so the
			// two cases look the same to the caller.
			interp.setResult(LICENSEQUERY_FAILED);
			throw new TclException(TCL.ERROR);
		}

	}

}
