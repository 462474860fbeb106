package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.authentication.AdminAuth;
import com.jalnotor.tta.admin.authentication.AdminAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CannotTrustPeerException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * The command object for adding one or more hosts into the array.
 */
@SuppressWarnings("PMD.EmptyControlStatement")
public class ArrayNewSlaveCommand extends ArrayBaseCommand {

  private static final Logger LOG =
      Logger.getLogger(ArrayNewSlaveCommand.class.getName());
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";

  @Override
  public void execute() throws Exception {
    LOG.fine(() -> "Adding secondaries " + hosts + " to primary "
        + arraymaster);
    DirContext arrayAdminContext = null;
    Vector results = new Vector();

    try {
      if (arraymaster == null) {
        throw new CannotDetermineMasterException();
      }
      checkArrayState(arraymaster);

      /* prompt for credential on array master */
      Vector primaryList = new Vector();
      primaryList.add(arraymaster);


      promptForCredentials(primaryList);

      arrayAdminContext = getArrayAdminContext(arraymaster);
      for (String host : hosts) {
        LOG.fine(() -> "Connecting to primary for new host " + host);
        String CAFingerprint = null;
        boolean fpstring = false;

        AdminAuthAgent.Credential cred = readCredentialsFromFile();

        try {
          boolean done = false;
          boolean joined = false;
          while (!done) {
            Attributes attrs = new BasicAttributes();

            if (cred == null) {
              cred = promptForAdminCredentials(host);
            }

            if (cred == null) {
              throw new javax.naming.AuthenticationException(
                  "No admin credentials for peer");
            }

            attrs.put("peer-admin-user", cred.getName());
            attrs.put("peer-admin-pass", (String) cred
                .getCredentials("simple", ""));

            /* work out if we have an fp arg in the commands arguments */
            for (int count = 0; CAFingerprint == null && count < arguments.length; count++) {
              if (arguments[count] != null
                  && arguments[count].toString().equalsIgnoreCase("sha1fp")) {
                // there is an fp in there somewhere, so make sure we get it
                // ready and then break
                if (count + 1 < arguments.length
                    && arguments[count + 1] != null) {
                  CAFingerprint = arguments[++count].toString();
                  fpstring = true;
                  break;
                }
              }
            }

            if (fpstring && CAFingerprint != null) {
              attrs.put("peer-fingerprint", CAFingerprint);
            }

            attrs.put(AttributeNames.LCOBJECTCLASS, "generic");

            /* add the host */
            try {
              // turn the retry count down for this join call
              arrayAdminContext.addToEnvironment("java.naming.retrycount", 0);
              LOG.fine(() -> "Telling the primary to add " + host);
              arrayAdminContext.createSubcontext(host, attrs);
              LOG.fine(() -> "Added " + host + " to the array");
              done = true;
              joined = true;
            } catch (AuthenticationException ae) {
              // do we have a trusted caller?
              if (CCContextProvider.isJServer()) {
                // jserver handles it
                throw ae;
              }
              // did we read the credentials from a file?
              if (credsfile != null) {
                // user gets to sort it out
                throw ae;
              }
              // loop to prompt for new credentials
              cred = null;
            } catch (CannotTrustPeerException ctpe) {
              if (trustWithNoPrompt) {
                // trust if we have a fingerprint
                CAFingerprint = getPeerFingerprint(ctpe.getPeerCACert());
                if (CAFingerprint != null) {
                  fpstring = true;
                  continue;
                } else {
                  throw ctpe;
                }
              }
              /*
               * There are three possibilities here, we have none, we have the
               * wrong one and we have the right one.
               *
               */
              if (CAFingerprint != null) {
                String peerFP =
                    AdminAuthAgent.getSHA1Fingerprint(ctpe.getPeerCACert());
                if (peerFP != null && peerFP.equalsIgnoreCase(CAFingerprint)) {
                  /*
                   * we have the right cert here, there should be a db entry as
                   * well but we will defer to the fact the peer thinks it is
                   * trusted. This means we won't get null for this fingerprint
                   * in the catch block
                   */
                  throw ctpe;
                }
              }

              /* what do we do if we are calling via the jserver? */
              if (CCContextProvider.isJServer()) {
                throw ctpe;
              }

              fpstring = false;

              // now prompt the user to see if trust will be accepted
              CAFingerprint = promptForCAAcceptance(ctpe.getPeerCACert());
              if (CAFingerprint != null) {
                fpstring = true;
                continue;
              }
              results.add("cantcontact:" + host + ". Trust denied by user.");
              done = true;
            } catch (CommunicationException ce) {
              LOG.fine(() -> "Failed to add secondary: " + ce);
              throw ce;
            }
          }
          if (joined) {
            // now call the peer and tell it it's joined us
            informJoined(host);
            results.add("joined: " + host);
          }
        } catch (NamingException e) {
          LOG.fine(() -> "Exception caught while joining: " + e);
          LOG.throwing(getClass().getName(), "execute", e);
          if (e instanceof ServiceUnavailableException) {
            results.add("cantcontact:" + host + " (Service Unavailable)");
          } else if (e instanceof CommunicationException) {
            results.add("cantcontact:" + host + " (" + e + ")");
          } else if (e instanceof OperationNotSupportedException) {
            results.add("peersslnomatch:" + host);
          } else if (e instanceof InterruptedNamingException) {
            results.add("timedout");
          } else if (e instanceof AuthenticationException) {
            e.printStackTrace();
            results.add("authfailed");
          } else if (e instanceof CannotTrustPeerException) {
            CannotTrustPeerException ctpe = (CannotTrustPeerException) e;
            results.add("peernottrusted:" + ctpe);
            results.add(ctpe.getPeerCACert());
          } else if (e.getRootCause() instanceof SSLHandshakeException) {
            results.add("peersslerror:" + host);
          } else {
            results.add("genericerror:" + e.getMessage());
          }
        }
      }
    } catch (CommunicationException ce) {
      LOG.fine(() -> "Join failed, could not connect to primary: " + ce);
      LOG.throwing(getClass().getName(), "execute", ce);
      results.add("cantcontact:" + arraymaster + " (primary)");
      AdminMiscLogPolicy.POLICY.arrayContactFailed(arraymaster, ce);
    } catch (InvalidModeException ime) {
      results.add("invalidmode");
    } catch (SubArrayException be) {
      results.add("insubarray");
    } catch (Throwable e) {
      LOG.fine(() -> "Unexpected runtime exception: " + e);
      LOG.throwing(getClass().getName(), "execute", e);
      NamingException ne = new NamingException("Array Join Error");
      ne.initCause(e);

      results.add("genericerror:" + ne.getMessage());

      /* write this error to the Misc Log */
      AdminMiscLogPolicy.POLICY.operationFailed("Array Join Failed", ne);
    } finally {
      setResult(results);
    }
  }

  /**
   * Prompt for a particular hosts credentials.
   *
   * @param srvname The host name of the target machine we need credentials for.
   * @return The credentials for connecting to the target host
   */
  protected AdminAuthAgent.Credential promptForAdminCredentials(String srvname)
      throws InterruptedNamingException {
    AdminAuthAgent aaa =
        (AdminAuthAgent) AdminAuth.instance()
            .getAuthAgent(credentials);
    return aaa.getCredentialFromUser(srvname, false, null);
  }

  protected String promptForCAAcceptance(X509Certificate peerCA) {
    /* right so we'll try again but this time get the user to trust it */
    AdminSoapCredentials creds = new AdminSoapCredentials();
    AdminAuthAgent aaa =
        (AdminAuthAgent) AdminAuth.instance().getAuthAgent(creds);
    try {
      if (aaa.acceptCertificate(peerCA)) {
        // get the fingerprint of the cert
        return AdminAuthAgent
            .getSHA1Fingerprint(peerCA);
      }
    } catch (Exception e1) {
      LOG.fine(() -> "Exception while getting trust from user: " + e1);
      LOG.throwing(getClass().getName(),
          "promptForCAAcceptance", e1);
    }
    return null;
  }

  protected String getPeerFingerprint(X509Certificate peerCA) {
    try {
      AdminSoapCredentials creds = new AdminSoapCredentials();
      AdminAuthAgent aaa =
          (AdminAuthAgent) AdminAuth.instance().getAuthAgent(
              creds);
      return AdminAuthAgent.getSHA1Fingerprint(peerCA);
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      LOG.fine(() -> "Exception setting the trust:" + e);
    }
    return null;
  }

  protected AdminAuthAgent.Credential readCredentialsFromFile()
      throws AuthenticationException {
    if (credsfile == null) {
      return null;
    }
    try (FileInputStream fis = new FileInputStream(credsfile)){
      Properties props = new Properties();
      props.load(fis);
      String uname = props.getProperty(USERNAME);
      String pass = props.getProperty(PASSWORD);
      if (uname != null && !uname.isEmpty() && pass != null && !pass.isEmpty()) {
        return new AdminAuthAgent.Credential(uname.trim(), "simple", pass.trim());
      }
    } catch (IOException | IllegalArgumentException ex) {
      LOG.fine(() -> "Exception reading credentials file: " + ex);
    }
    throw new AuthenticationException("Missing credentials");
  }
}
