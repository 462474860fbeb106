package com.jalnotor.tta.common.license;

/**
 * Thrown when license keys are incompatible with each other.
 */
public class IncompatibleLicenseKeysException extends InvalidKeyException {

    /**
     * Package-private so only this package can set or read it directly.
     */
    String otherKey;

    /**
     *
     * @param code  Short message code.
     * @param message   Descriptive message.
     */
    IncompatibleLicenseKeysException(String code, String message) {
        super(code, message);
    }

    /**
     *
     * @param code  Short message code.
     * @param message   Descriptive message.
     * @param licNotRemovable The license key causing the problem.
     * @param otherKey The second key that has been installed.
     */
    IncompatibleLicenseKeysException(String code, String message,
                                     String licNotRemovable, String otherKey) {
        super(code, message, licNotRemovable);
        this.otherKey = otherKey;
    }

    public String getOtherKey() {
        return otherKey;
    }
}
