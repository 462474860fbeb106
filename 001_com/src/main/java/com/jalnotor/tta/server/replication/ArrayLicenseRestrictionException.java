/*
 * Array configuration failure caused by a license size limit. Its log message is built from the
 * licensed count and the actual size carried by the wrapped exception.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

public class ArrayLicenseRestrictionException extends ArrayConfigurationException {

  public ArrayLicenseRestrictionException(String slave, String master, int[] failureCount, Hashtable env, String base,
      ArraySizeExceedsLicenseException e)
  {
		super(slave,
					master,
					failureCount,
					env,
					ReplicationLogPolicy.POLICY.arraySizeLicenseRestrictionEvent(),
					ReplicationLogPolicy.POLICY.arraySizeLicenseRestrictionMessage(e.getLicensed(), e.getSize()));
	}

}
