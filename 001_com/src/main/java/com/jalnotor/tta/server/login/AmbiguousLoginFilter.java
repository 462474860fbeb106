package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * The purpose of this class is to look for ambiguous logins, which correspond
 * to logins that could be associated with more than one profile. On finding
 * an ambiguous login, the server should veto the login altogether. This will
 * typically occur when the server is using both the Directory Service NIS
 * login authority and the Anon Only login authority in combination - the
 * NIS login authority will map "bob" to user id 1501 and the Anon
 * login authority will map "bob" to the anonymous profile.
 *
 */
public class AmbiguousLoginFilter implements ILoginFilter {
  public AmbiguousLoginFilter() {
  }

  public void filter(DirContext ctx, ILoginCtx loginCtx,
                     LoginResult lr, IServerPolicy policy) {
    if (lr.beenVetoed()) {
      // This login has been vetoed earlier on.

      lr.vetoLogin();
      return;
    }

    Enumeration candidates = lr.getCandidates();
    boolean matchFound = candidates.hasMoreElements();

    if (matchFound) {
      candidates.nextElement();
      boolean ambiguityFound = candidates.hasMoreElements();
      if (ambiguityFound) {
        lr.vetoLogin(); // Veto the login altogether

        LogEvent event = LoginLogPolicy.POLICY.ambiguousLoginVetoEvent();

        if (event.test()) {
          event.log(LoginLogPolicy.POLICY.ambiguousLoginVetoMessage(this,
            getFQNames(lr)));
        }

      }
    }
  }

  // Returns an array of Strings listing the fully-qualified usernames
  // corresponding to lr.

  private String[] getFQNames(LoginResult lr) {
    Enumeration candidates = lr.getCandidates();
    Vector vn = new Vector();

    try {  // catch in case some of the results aren't Candidates
      while (candidates.hasMoreElements()) {
        Candidate c = (Candidate) candidates.nextElement();
        vn.addElement(c.getFqName());
      }
    } catch (ClassCastException cce) {
    }

    String[] names = new String[vn.size()];
    vn.copyInto(names);
    return names;
  }

}
