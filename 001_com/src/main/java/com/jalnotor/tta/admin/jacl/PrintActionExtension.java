/*
 * Registers the printcmd Tcl command, backed by a new PrintCmd, in the interpreter.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class PrintActionExtension extends Extension 
{

  public PrintActionExtension() 
  {
  }
  
  public void init(Interp interp)
  {
    interp.createCommand("printcmd", new PrintCmd());
  }
}
