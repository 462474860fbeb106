/*
 * Authentication failure for a password update, whose toString reports the credential and
 * explanation instead of the parent's text.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

public class PasswordUpdateException
    extends AuthenticationException {
  public PasswordUpdateException(DirectoryResponse dirResponse, Credential cred, Throwable cause, String explanation) {
    super(explanation, cause, dirResponse, cred);
  }

  @Override
  public String toString() {
    return "Password update for " + cred + " failed : " + this.getExplanation();
  }

} // PasswordUpdateException
