package com.jalnotor.tta.admin.common.actions;

/**
 * This exception is thrown when an attempt to remove a license has failed.
 */
public class LicenseRemovalFailedException extends CommandHostException {

  /**
   * The fixed message is passed on with the underlying reason kept alongside it.
   */
  private static final String FAIL_REASON = "Unable to remove licenses from old primary server";

  public LicenseRemovalFailedException (String real_reason) {
    super (FAIL_REASON, real_reason);
  }
}
