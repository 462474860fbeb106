/*
 * Marks a license key rejected because of the other keys it is combined with; each constant is a
 * short code that getMessage returns in place of the descriptive text.
 */
package com.jalnotor.tta.common.license;

public class KeyCombinationException extends InvalidKeyException {
    public static final String MULTIPLE_RIGHT_TO_UPGRADE = "multiplerighttoupgrade";
    public static final String NOT_FULLY_LICENSED = "notfullylicensed";
    public static final String NEWER_EVAL = "newereval";
    public static final String EVALSANDFULLKEYS = "evalandfullkeys";
    public static final String PRODUCTCODEMISMATCH = "productcodemismatch";
    public KeyCombinationException(String code, String message) {
        super(code,message);
    }
    /**
     * otherkey is kept as the license string returned by getLicenseKey.
     */
    public KeyCombinationException(String code, String message, String otherkey) {
        super(code,message,otherkey);
    }

}
