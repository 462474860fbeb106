package com.jalnotor.tta.common.license;

import java.util.Date;

/**
 * The key has expired.
 * <br /><br />
 * The key has expired.
 *
 * @see LicenseKey
 */
public class ExpiredKeyException extends InvalidKeyException {

    private Date expiryDate;
    public static final String MSG = "expired";

	/**
	 * Create a default expired key exception.
	 */
    public ExpiredKeyException() {
        this("", (Date)null);
    }

	/**
	 * Create an expired key exception with a diagnostic message.
	 *
	 * @param diagnosticMsg message describing the nature of this
	 * exception
	 */
    public ExpiredKeyException(String diagnosticMsg) {
        this(diagnosticMsg, (Date)null);
    }

	/**
	 * Creates a<code>ExpiredKeyException</code> with the
     * specified date time.
	 *
	 * @param diagnosticMsg message describing the nature of this
	 * exception
     * @param date the expiry date time of the <code>LicenseKey</code>
	 */
    public ExpiredKeyException(String diagnosticMsg, Date date) {
        super(MSG, diagnosticMsg);
        expiryDate = date;
    }

	/**
	 * Get the expiry date time associated with the
	 * <code>LicenseKey</code> which has expired.
	 *
	 * @return the expiry date time.
	 */
    public Date getExpiryDate() {
        return expiryDate;
    }

}
