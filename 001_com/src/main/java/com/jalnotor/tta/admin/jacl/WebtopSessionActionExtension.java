/*
 * Registers the webtopsessionlist and webtopsessionlogout commands on a Tcl interpreter, each
 * backed by a new command object.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class WebtopSessionActionExtension extends Extension {

  public void init(Interp interp)
    {
          interp.createCommand("webtopsessionlist", new WebtopSessionListCmd());
          interp.createCommand("webtopsessionlogout", new WebtopSessionLogoutCmd());
    }

}
