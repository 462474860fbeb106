/*
 * Returns the DNS name of the printing master from the basic server policy. It fails when the
 * policy cannot be read or the name is null.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import javax.naming.Context;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class GetPrintMasterCmd extends BaseCmd {

  public static String GETPRINTMASTER_FAILED = "getprintmasterfailedierror";

  @Override
  public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
    if (argv.length != 2) {
      interp.setResult ("wrongnumberargserror");
      throw new TclException(1);
    }

    setupArgs (interp, argv[1]);
    Context rootCtx = null;
    IBasicServerPolicy basicServerPolicy = null;
    try {
      basicServerPolicy = CCContextProvider.getBasicServerPolicy();
    }
    catch (NamingException e) {
      // A policy lookup failure raises code 1 without setting a result string.
      throw new TclException(1);
    }
    String printMasterName =
      basicServerPolicy.getPrintingMasterDNSName();
    // A null name is treated as a configuration problem.
    if (printMasterName == null) {
      interp.setResult("configproblem");
      throw new TclException(1);
    }
    interp.setResult(printMasterName);
    return;
  }
}
