/*
 * Returns the registered login profile names as a Tcl list. The names are read from the TFN root
 * context on the first successful call and kept in the profiles field for later calls.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class GetLoginProfilesCmd extends BaseCmd {
	
	private static final String FAILED = "GetLoginProfiles.Failed";	
	// Cached data so only need to retreive from the datastore once.
	Vector profiles;
	
	public GetLoginProfilesCmd () {
	}
	
	@Override
	public void cmdProc (Interp interp, TclObject[] argv) throws TclException {
		
		// A wrong argument count sets the error string but returns without raising an exception.
		if (argv.length != 2) {
			interp.setResult ("wrongnumberargserror");
			return;
		}
		setupArgs (interp, argv[1]);
		
		try {
			if (profiles == null) {
				DirContext context = CCContextProvider.resolveToContextInTFN("");
				profiles = 
					CCToolkit.getLoginInfo().
					getRegisteredProfileNames(context);
			}
			// A null lookup leaves the cache empty, so the next call queries again, and this call
			// sets no result.
			if (profiles == null) {
				return;
			}
			TclObject res = TclList.newInstance ();
			
			Enumeration en = profiles.elements();
			while (en.hasMoreElements()) {
				TclList.append (interp, res,
					TclString.newInstance ((String) en.nextElement()));
			}
			interp.setResult (res);
		}
		
		catch (Exception e) {
			// Failures are logged and dispatched to the error handler, not rethrown. The Tcl
			// result is left as it was.
			AdminJndiLogPolicy.POLICY.doActionException(e);
			AdminErrorHandler.instance().dispatchError(
				new Object[] { e }, FAILED);
		}
	}
}
