package com.jalnotor.tta.common.license;

/**
 * Thrown to disallow removal of keys if other keys exist that this key removal would invalidate.
 */
public class UnremovableKeyException extends Exception {
    LicenseKey key;
    String resourceKey;
    protected UnremovableKeyException(LicenseKey key, String message, String resourceKey) {
        super(message);
        this.key=key;
        this.resourceKey=resourceKey;
    }
    /**
     * No descriptive message is set, so getMessage() returns null for exceptions built this way.
     */
    protected UnremovableKeyException(LicenseKey key, String resourceKey) {
        this.key=key;
        this.resourceKey=resourceKey;
    }
    /**
     * Get the key that the user cannot remove.
     * @return The license key that the user cannot remove.
     */
    public LicenseKey getKey() {
        return key;
    }
    /**
     * Get the string representation of the license key
     * that cannot be removed.
     * @return The string representation of the license key.
     */
    public String getKeyString() {
        // Throws NullPointerException if the exception was built with a null key.
        return key.getString();
    }
    /**
     * Get the resource key that determines the text to be displayed to the
     * user.
     * @return The resource key for the above text and any associated parameters.
     */
    public String getResourceKey() {
        return resourceKey;
    }
}
