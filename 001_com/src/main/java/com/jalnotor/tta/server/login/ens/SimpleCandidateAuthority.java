/*
 * Default candidate authority: each candidate's fully qualified and display names are both the
 * presented full name, and the short name is ignored. It lists no registered profile names.
 */
package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.login.Candidate;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class SimpleCandidateAuthority extends ServerBean implements ICandidateAuthority {

  public Candidate getCandidate(DirContext userContext, String name, String shortName) {
    return new Candidate(name, name);
  }

  public Candidate getCandidate(DirContext userContext, String name, String shortName, Candidate next) {
    return new Candidate(name, name, next);
  }

  public Enumeration getRegisteredProfileNames(DirContext principal) {
    return new Vector(0).elements();
  }

  /**
   * The empty root makes getAllMatches compare startsWith against "/" for this authority.
   */
  public String getENSRoot() {
    return "";
  }
}
