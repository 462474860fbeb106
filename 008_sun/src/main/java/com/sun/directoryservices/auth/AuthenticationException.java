package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * Base for authentication failures; keeps the credential that was being checked alongside the
 * directory response.
 */
public class AuthenticationException
    extends DirectoryServiceException {
  // ---------------------------- Static Initializers ------------------------------
  private static final long serialVersionUID = -355401037588228710L;

  // -------------------------------- Attributes ------------------------------------
  protected Credential cred;

  // ------------------------- Constructors ------------------------------------
  /**
   * Convenience constructor
   *
   * @param explanation Additional detail about this directory exception.
   * @param rootException Underlying cause of this directory exception.
   */
  public AuthenticationException(String explanation, Throwable rootException, DirectoryResponse dirResponse,
      Credential cred) {
    super(explanation, rootException, dirResponse);
    // The credential is held by reference, so later changes to it show up in toString and
    // getAuthCredential.
    this.cred = cred;
  } // authenticationexception(String, Throwable, DirectoryResponse, Credential)

  // ---------------------------- Public Methods ---------------------------------------
  public Credential getAuthCredential() {
    return cred;
  } // getauthcredential()

  public void setAuthCredential(Credential cred) {
    this.cred = cred;
  }

  // --------------------------- Standard Object Methods ----------------------------
  @Override
  public String toString() {
    // Goes through Credential.toString, which prints the name and DN, never the password.
    return "Authentication of '" + cred + "' failed [" + super.toString() + "]";
  } // tostring()

}
