/*
 * Returns the value of the JVM system property named by the script's single argument.
 */
package com.jalnotor.tta.admin.jacl;

import java.util.Properties;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class GetSystemPropertyCmd extends BaseCmd {
	
	@Override
	public void cmdProc (Interp interp, TclObject[] argv) 
			throws TclException {
		if (argv.length != 2) {
			interp.setResult ("wrongnumberargserror");
			throw new TclException(1);
		}
		// System properties act as defaults here, so getProperty looks the key up in them.
		Properties props = new Properties(System.getProperties());
		interp.setResult(props.getProperty(argv[1].toString()));
	}
}
