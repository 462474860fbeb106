package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.license.UnremovableKeyException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.SchemaViolationException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * Tcl command that removes license keys. Unlike the other license commands, most failures set a
 * result token and return normally, so callers must inspect the result text; only a missing action
 * map raises a Tcl error.
 */
public class LicenseRemoveCmd extends BaseCmd {
	// command arguments come as follows: <licensekeylist> <role>

	public static final String REMOVE_FAILED = "licenseremovefailederror";
	public static final String REMOVE_NOTFOUND = "licenseremovenotfound";
	public static final String ATT_REMOVED = "licenseremovedsuccess";

	public void cmdProc(Interp interp, TclObject[] args) throws TclException {
		// handle command arguments
		if (args.length != 3) {
			interp.setResult("wrongnumberargserror");
			return; // not an exception
		}

		setupArgs(interp, args[2]);

		// parse out the license key list
		int keylength = TclList.getLength(interp, args[1]);

		// Set up the parameters for the action.
		Object[] params = new Object[keylength + 2]; // array of license keys +
														// context name + context

		// The parameters are the license keys that must be removed followed
		// by the context name and the context
		for (int i = 0; i < keylength; i++) {
			// Keys fill the leading slots, so the context name lands at index keylength and the
			// context just after it.
			params[i] = TclList.index(interp, args[1], i).toString();
		}
		// Pass the peer host on to the action as a system property
		String localhostname = BootstrapValues.instance().getPeerHost();
		System.getProperties().put("lorranix.config.host.dns.peer", localhostname);

		params[keylength] = "com.jalnotor.tta.admin.CONTEXT";		
		try {
			// Uses a named context resolved in the naming tree instead of the default context used
			// by the other license commands.
			params[keylength + 1] = CCContextProvider.resolveToContextInTFN(".../_service/sco/tta/config");
		} catch (NamingException e) {
			interp.setResult("contextproblem");
			return; // not an exception

		}

		// now call the action to remove the license keys
		ActionMap am = null;
		Object rc = null;

		am = this.getActionCache().getMapForObjectType("");

		if (am != null) {
			try {
				rc = am.doAction(BaseActionMap.LICENSEREMOVE, params);
			} catch (AttributeModificationException e) {
				interp.setResult("attnotmodifiederror");
				return; // not an exception
			} catch (NameNotFoundException e) {
				interp.setResult("namenotfounderror");
				return; // not an exception
			} catch (SchemaViolationException e) {
				interp.setResult("schemaviolationerror");
				return; // not an exception
			} catch (ServiceUnavailableException e) {
				interp.setResult("serviceunavailable");
				return; // not an exception
			} catch (NoInitialContextException e) {
				interp.setResult("noinitialcontext");
				return; // not an exception
			} catch (CommunicationException e) {
				interp.setResult("commproblem");
				return; // not an exception
			} catch (ConfigurationException e) {
				interp.setResult("configproblem");
				return; // not an exception
			} catch (Exception e) {
				interp.setResult(REMOVE_FAILED);
				return; // not an exception
			}
			// Each element maps to one space-terminated token: an UnremovableKeyException
			// contributes its resource key, any other exception a generic failure token.
			if (rc != null && rc instanceof Vector) {
				StringBuffer result = new StringBuffer();
				Vector rcvector = (Vector) rc;
				Enumeration e = rcvector.elements();
				while ((e != null) && (e.hasMoreElements())) {
					Object element = e.nextElement();
					if (!(element instanceof Exception)) {
						result.append(element.toString());
					} else {
						// handle the exception
						if (element instanceof UnremovableKeyException) {
							result.append(((UnremovableKeyException) element).getResourceKey());
						} else
							result.append("licenseremovefailederror");
					}
					result.append(" ");
				}
				interp.setResult(result.toString());
			} else {
				interp.setResult(REMOVE_FAILED);
			}
		} else {
			// A missing action map is reported as a config problem here, not as the remove failure
			// token.
			interp.setResult("configproblem");
			throw new TclException(TCL.ERROR);
		}
	}
}
