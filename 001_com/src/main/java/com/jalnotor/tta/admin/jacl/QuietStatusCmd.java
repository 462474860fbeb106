/*
 * Checks whether the local server holds any sessions and ends the JVM with a status code instead
 * of setting a Tcl result. It builds a URL to localhost on the bootstrap peer port for the local
 * session root, resolves it as a context and lists its bindings.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBootstrapValues;

public class QuietStatusCmd extends BaseNamingCmd
{
  public QuietStatusCmd()
  {
    super("failed");
  }

  public void namingCmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[])
    throws tcl.lang.TclException, javax.naming.NamingException
  {
    if (argv.length != 2) {
      interp.setResult("wrongnumberargserror");
      throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    setupArgs(interp, argv[1]);

    try {
      IBootstrapValues bootstrapValues = BootstrapValues.instance();

      javax.naming.Name sessionRoot =
        com.jalnotor.tta.common.config.BasicServerPolicy.getBasicServerPolicy().getTFNLocalServiceRoot("session");

      com.jalnotor.cid.common.URLParser pp = new com.jalnotor.cid.common.URLParser("asad", "localhost", bootstrapValues.getPeerPort(), sessionRoot.toString());

      javax.naming.Context ctx1 = ((javax.naming.Context) com.jalnotor.tta.admin.common.CCContextProvider.resolveToObjectWithURL(pp.toString(), null));
      javax.naming.NamingEnumeration ne = ctx1.list("");
      // exit status: 3 sessions bound, 2 none bound, 0 server unreachable
      if (ne.hasMore()) System.exit(3);
      else System.exit(2);
    }
    catch (javax.naming.CommunicationException e) {
      // Only a CommunicationException maps to exit 0; any other naming failure propagates out of
      // namingCmdProc.
      System.exit(0);
    }
  }
}
