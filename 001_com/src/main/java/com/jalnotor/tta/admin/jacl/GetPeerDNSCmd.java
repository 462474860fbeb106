/*
 * Resolves the DNS name of a given host for a Tcl script. The peer host from bootstrap values is
 * first stored as a system property. Then an authenticated JNDI operation tries the "_dns" context
 * and falls back to the host's "serverdns" attribute. The operation runs through CCToolkit with
 * its own InitialDirContext, which is closed afterwards, and its result string becomes the Tcl
 * result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class GetPeerDNSCmd extends BaseCmd {

  public static final String LOCALHOSTNAME_PROBLEM = "nolocalhostnameerror";
  public static final String NO_PEER_DNS = "couldntgetpeerdnserror";
  private static final String FAILED = "GetPeerDNS.Failed";

  @Override
  public void cmdProc (Interp interp, TclObject[] argv) throws TclException {

    if (argv.length != 3) {
      interp.setResult ("wrongnumberargserror");
      throw new TclException(1);
    }
    setupArgs (interp, argv[2]);
    // argv[1] is the host to resolve and argv[2] the option string passed to setupArgs.
    final String hostname = argv[1].toString();
    try {
      // make sure the peer hostname is set
      // if it's there
      System.getProperties().
          put("lorranix.config.host.dns.peer",
              BootstrapValues.instance().getPeerHost());
    }
    catch (Exception ue) {
      interp.setResult(LOCALHOSTNAME_PROBLEM);
      throw new TclException(1);
    }

    try {
      Hashtable env = CCContextProvider.getTFNContextEnvironment();
      env.put(Context.URL_PKG_PREFIXES, "com.jalnotor.jndi.url");
      final InitialDirContext ctx = new InitialDirContext(env);
      try {

      // The port is converted to a String and parsed back. A value that fails to parse leaves p at
      // 0, which is then used in the fallback URL.
      String portString =
          String.valueOf(BootstrapValues.instance().getPeerPort());
      int p = 0;
      try {
        p = Integer.parseInt(portString);
      }
      catch (NumberFormatException nfe) {
      }
      final int portnum = p;

      AuthJNDIOp op = new AuthJNDIOp() {
        @Override
        public DirContext getContext() {
          return ctx;
        }

        @Override
        public void execute() throws NamingException {

          // First choice: the host's entry under the "_dns" context, reported by its full name in
          // the namespace.
          try {
            DirContext currContext =
              CCContextProvider.
              resolveToContextInTFN(".../_dns");
            result =
              ((DirContext)currContext.
                lookup(hostname)).getNameInNamespace();
          }
          catch (javax.naming.NamingException ne) {
            // Fallback: look up a URL built from "asad", the host and the peer port. Use its
            // "serverdns" value when present, otherwise return the host name itself.
            URLParser parser = new URLParser("asad",
                hostname, portnum,  "");
            Attributes atts;
            atts =
              ((DirContext)ctx.lookup(parser.toString())).
                getAttributes("");
            result = hostname;
            if (atts != null) {
              Attribute netDomAtt = atts.get("serverdns");
              if (netDomAtt != null) {
                result = (String)netDomAtt.get();
              }
            }
          }
        }
      };

      CCToolkit.runAuthenticatedJNDIOp(op);
      interp.setResult ((String)op.getResult());
      }
      finally {
        // Close errors are swallowed so they cannot replace the lookup's own result or exception.
        try {
          ctx.close();
        }
        catch (NamingException closeEx) {
        }
      }
    }
    catch (CommunicationException ce) {
      // Communication failures map to "commproblem". Every other exception sets NO_PEER_DNS and is
      // logged and dispatched with the host name before code 1 is raised.
      interp.setResult ("commproblem");
      throw new TclException(1);
    }
    catch (Exception e) {

      interp.setResult (NO_PEER_DNS);
      AdminJndiLogPolicy.POLICY.doActionException(e);
      AdminErrorHandler.instance().dispatchError(
        new Object[] {e, hostname }, FAILED);
      throw new TclException(1);
    }
  }
}
