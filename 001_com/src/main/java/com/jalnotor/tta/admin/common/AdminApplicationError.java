/*
 * Admin-module application error with an optional message and a root cause.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.ApplicationError;

public class AdminApplicationError extends ApplicationError {

  public AdminApplicationError() {}

  public AdminApplicationError(String message) {
    super(message);
  }

  /**
   * Takes its message from the cause, so t must not be null.
   */
  public AdminApplicationError(Throwable t) {
    this(t.getMessage(), t);
  }

  public AdminApplicationError(String message, Throwable t) {
    this(message);
    rootCause = t;
  }

}
