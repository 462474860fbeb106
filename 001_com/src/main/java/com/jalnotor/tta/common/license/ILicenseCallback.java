package com.jalnotor.tta.common.license;

/**
 * Interface to implement for callback when a license key expires.
 */
public interface ILicenseCallback {
    /**
     * Called as a callback to indicate that the given key has expired.
     * @param key The key that has expired.
     */
    public void licenseKeyExpired(LicenseKey key);
}
