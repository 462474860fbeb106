/*
 * Registers four Tcl commands on the interpreter when the extension is initialised, each name
 * bound to a fresh instance of its command class.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class PasscacheActionExtension extends Extension {
	public void init(Interp interp)
	{
		interp.createCommand("passcachedelete", new PasscacheDeleteCmd());
		interp.createCommand("passcachemodify", new PasscacheModifyCmd());
		interp.createCommand("passcachelist", new PasscacheListCmd());
		interp.createCommand("passcachesync", new PasscacheSyncCmd());
	}
}
