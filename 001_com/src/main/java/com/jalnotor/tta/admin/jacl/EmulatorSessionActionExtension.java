/*
 * Registers the five emulator session commands with a Jacl interpreter under fixed command names,
 * creating a fresh command object for each name every time init runs.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

/**
 * Extension class for the emulator session command set
 *
 */
public class EmulatorSessionActionExtension extends Extension {

    // emulator session commands
    public void init( Interp interp ) {
        interp.createCommand("emulatorsessionlist", 
            new EmulatorSessionsListCmd());
        interp.createCommand("emulatorsessionend", 
            new EmulatorSessionsEndCmd());
        interp.createCommand("emulatorsessioninfo", 
            new EmulatorSessionsInfoCmd());
        interp.createCommand("emulatorsessionshadow", 
            new EmulatorSessionsShadowCmd());
        interp.createCommand("emulatorsessionsuspend", 
            new EmulatorSessionsSuspendCmd());
    }
}
