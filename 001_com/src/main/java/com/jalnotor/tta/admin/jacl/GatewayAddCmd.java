package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl command "gatewayadd"; it runs the GATEWAYADD action on the list of names in argv[1].
 */
public class GatewayAddCmd extends GatewayBaseCmd {
	
	public GatewayAddCmd() {
		super();
	}
	
	/**
	 * cmdProc()
	 *
	 * Handles parsing out arguments and checking that they are good.
	 * 
	 * @param interp the current interpreter
	 * @param argv the argument list
	 */
	@Override
	public void cmdProc (Interp interp, TclObject[] argv) 
	throws TclException {
		gatewayCmdProc(BaseActionMap.GATEWAYADD, interp, argv);
	}
}
