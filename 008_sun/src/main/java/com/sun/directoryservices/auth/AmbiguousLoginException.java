/*
 * Signals an authentication failure where the credential matched ambiguously, and carries the
 * names of attributes that could tell the candidates apart. The constructor passes a fixed
 * explanation and no cause to the parent, then copies the given names into a list. The accessor
 * builds a new array from that list on each call.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

import java.util.ArrayList;
import java.util.List;

public class AmbiguousLoginException
    extends AuthenticationException {
// ---------------------------- Static Initializers --------------------------

  private static final long   serialVersionUID = -130221875295681852L;

// -------------------------- Protected Attributes ---------------------------

  protected List<String> disambigAttrs = new ArrayList<String>();

// ----------------------------- Constructors --------------------------------

  /**
   * Convenience Constructor
   */
  public AmbiguousLoginException(String[] disambigAttrs, DirectoryResponse dirResponse, Credential cred) {
    super("Ambiguous Credential", null, dirResponse, cred);
    // Copying into the list keeps later changes to the caller's array from leaking in; a null
    // array throws NullPointerException here.
    for (String att : disambigAttrs)
      this.disambigAttrs.add(att);
  }

// ------------------------------ Accessors ----------------------------------

  public String[] getDisambiguationAttributes() {
    return disambigAttrs.toArray(new String[disambigAttrs.size()]);
  }

} // class AmbiguousLoginException
