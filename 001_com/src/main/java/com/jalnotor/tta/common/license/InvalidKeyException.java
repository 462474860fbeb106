package com.jalnotor.tta.common.license;

/**
 * Thrown for any problems with the given license key.
 */
public class InvalidKeyException extends Exception {

    String message;
    String license;
    /*public references for various exception constants*/
    public static final String BADFORMAT = "badformat";
    public static final String BADPLATFORM = "badplatform";
    public static final String BADVERSION = "badversion";
    public static final String BADCOMPONENTS = "badcomponents";
    
    /**
     * Thrown for any problems with the given license key.
     * @param code  The short message code, such as the constants defined in this class.
     * @param message Descriptive message for the above code.
     */
    public InvalidKeyException(String code, String message) {
        super(message);
        // The code, not the descriptive message, is stored in this field; the descriptive text
        // stays in the superclass and getMessage() is overridden below.
        this.message = code;

    }

    /**
     * Thrown for any problems with the given license key.
     * @param code  The short message code, such as the constants defined in this class.
     * @param message Descriptive message for the above code.
     * @param keyRemoved License key causing the problem.
     */
    public InvalidKeyException(String code, String message,
                               String keyRemoved) {
        super(message);
        this.message = code;

        license = keyRemoved;
    }

    /**
     * This is the string representation of the key that caused the problem.
     * @return The license key causing the problem.
     */
    public String getLicenseKey() {
        return license;
    }

    /**
     * Returns the short message code rather than the descriptive message.
     */
    public String getMessage() {
        // Callers receive the short code such as "badformat", not the human-readable text passed
        // to the constructor.
        return message;
    }
}
