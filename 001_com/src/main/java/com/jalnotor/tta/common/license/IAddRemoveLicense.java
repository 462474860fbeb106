package com.jalnotor.tta.common.license;

/**
 * Adds and removes license keys.
 */
public interface IAddRemoveLicense {
    /**
     * Adds the provided key.
     * 
     * @param key to add.
     */
    public void addLicense(LicenseKey key);

    /**
     * Removes the provided key.
     * 
     * @param key to remove.
     */
    public void removeLicense(LicenseKey key);

}
