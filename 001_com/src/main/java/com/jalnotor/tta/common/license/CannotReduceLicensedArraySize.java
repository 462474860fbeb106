package com.jalnotor.tta.common.license;

/**
 * It is not possible to reduce the size of an array to below its
 * current size.
 * <br /><br />
 * It is not possible to reduce the size of an array to below its
 * current size.
 *
 * @see LicenseKey
 */
public class CannotReduceLicensedArraySize extends UnremovableKeyException
{
	/**
	 * Creates cannot reduce array size exception.
	 *
	 * @param key license key that caused this exception
	 */
	public CannotReduceLicensedArraySize(LicenseKey key)
	{
		this(key, "Cannot reduce licensed array size below that of the actual array size.");
	}

	public	CannotReduceLicensedArraySize(LicenseKey key, String diagnosticMsg)
	{
		super(key, diagnosticMsg, "cannotReduceArraySize");
	}

}
