package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.server.login.Candidate;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

public interface ICandidateAuthority {
  /**
   * Generate a Candidate objects, supplying appropriate information.
   * @param userContext A search context for the directory tree
   * @param name The presented, unique name of the matching profile
   * @param shortName the presented, 'short' name of the matching profile
   * @return A Candidate object, suitably initialised
   * @throws NoCandidateException No Candidate should be created
   *
   */
  Candidate getCandidate(DirContext userContext, String name, String shortName) throws NoCandidateException;

  /**
   * Generate a Candidate objects, supplying appropriate information and setting its
   * 'nextCurrent' reference to point to 'next'.
   * @param userContext A search context for the directory tree
   * @param name The presented, unique name of the matching profile
   * @param shortName the presented, 'short' name of the matching profile
   * @param next Reference to a Candidate for the 'next' pointer
   * @return A Candidate object, suitably initialised
   * @throws NoCandidateException No Candidate should be created
   */
  Candidate getCandidate(DirContext userContext, String name, String shortName, Candidate next) throws NoCandidateException;

  /**
   * Return an enumeration of the registered principal names that can appear returned by the
   * getCandidate method as part of the Candidate's fqName.
   * The result of this call may change at runtime as profiles or their registrations are
   * edited.  Clients should be prepared to handle this.
   * @param principal a principal DN that is the subject of the directory operations.
   * @return An enumeration of principal-name strings
   */
  Enumeration getRegisteredProfileNames(DirContext principal);
  
  /**
   * Return the ENS root that will be in common to any Candidate fqName returned by
   * this class.
   * @return A path denoting the common root (not ending in '/')
   */
  String getENSRoot();
}
