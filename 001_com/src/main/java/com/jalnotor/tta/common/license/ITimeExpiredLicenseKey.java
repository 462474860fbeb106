package com.jalnotor.tta.common.license;

import java.util.Date;

/**
 * Interface implemented for time expired keys, such as extended evals.
 */
public interface ITimeExpiredLicenseKey {
    /**
     * Determine if the license has already expired.
     * @return True if this license has expired.
     */
    public boolean isExpired();
    /**
     * Get the date and time after which this license has expired.
     * @return The expiry date.
     */
    public Date getExpiryDate();
    /**
     * Set up a callback operation to be called when the license has expired. This method allows
     * the end of the license to be tracked.
     * @param cb The callback object on which licenseKeyExpired will be called.
     */
    public void setCallback(ILicenseCallback cb);
    /**
     * Start the timeout operation on this license. If the license has already expired, the
     * callback set by <code>setCallback</code> is called immediately, otherwise it is called
     * when the license expires.
     */
    public void start();
    /**
     * Stop the timeout operation on this license. This removes the timer and prevents the
     * callback from being called.
     */
    public void stop();
}
