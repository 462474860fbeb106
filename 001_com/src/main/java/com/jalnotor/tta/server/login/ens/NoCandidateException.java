package com.jalnotor.tta.server.login.ens;

/**
 * Exception thrown to indicate that no candidate can be created.
 */
public class NoCandidateException extends Exception {
  public NoCandidateException() {
    super();
  }

  public NoCandidateException(String message) {
    super(message);
  }
}
