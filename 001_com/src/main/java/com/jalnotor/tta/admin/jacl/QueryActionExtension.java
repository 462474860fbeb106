/*
 * Registers the uptime, audit and error log query commands in the interpreter, each backed by its
 * own command object.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class QueryActionExtension extends Extension 
{

  public QueryActionExtension() 
  {
  }
  
  public void init(Interp interp)
  {
    interp.createCommand("queryuptime", new QueryUptimeCmd());
    interp.createCommand("queryaudit", new QueryAuditCmd());
    interp.createCommand("queryerrlog", new QueryErrlogCmd());
  }
}
