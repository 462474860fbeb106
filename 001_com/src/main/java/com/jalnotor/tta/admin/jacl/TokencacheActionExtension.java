/*
 * Registers the tokencachedelete and tokencachelist commands on a Tcl interpreter, each with its
 * own new command instance.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class TokencacheActionExtension extends Extension
{

    public void init(Interp interp)
    {
        interp.createCommand("tokencachedelete", new TokencacheDeleteCmd());
        interp.createCommand("tokencachelist", new TokencacheListCmd());
    }

}
