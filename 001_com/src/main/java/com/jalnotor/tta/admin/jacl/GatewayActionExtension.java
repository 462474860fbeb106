package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

/**
 * Registers the gateway Tcl commands with the interpreter.
 */
public class GatewayActionExtension extends Extension {
	
	/**
	 * The init method creates three new commands: "gatewayadd",
	 * "gatewayremove" and "gatewaylist", the actual work being done in
	 * the command instance passed as the second parameter to
	 * <code>createCommand</code>.
	 */
	public void init(Interp interp) {
		
		// Each command gets its own instance, and all of them share the work in
		// GatewayBaseCmd.gatewayCmdProc.
		interp.createCommand("gatewayadd", new GatewayAddCmd());
		interp.createCommand("gatewayremove", new GatewayRemoveCmd());
		interp.createCommand("gatewaylist", new GatewayListCmd());
	}
}
