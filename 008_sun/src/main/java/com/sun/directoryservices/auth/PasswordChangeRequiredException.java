/*
 * Authentication failure raised when the password must be changed; it reorders its arguments for
 * the parent constructor.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

public class PasswordChangeRequiredException
    extends AuthenticationException {
  public PasswordChangeRequiredException(DirectoryResponse dirResponse, Credential cred, Throwable cause, String explanation) {
    super(explanation, cause, dirResponse, cred);
  }
}
