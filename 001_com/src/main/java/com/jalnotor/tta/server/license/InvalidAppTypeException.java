/*
 * Checked exception that LicenseMapping.requiredLicenses throws for a null or unmapped application
 * type.
 */
package com.jalnotor.tta.server.license;

public class InvalidAppTypeException extends Exception {
    
    public InvalidAppTypeException() {
    }
    
    public InvalidAppTypeException(String desc) {
        super(desc);
    }
}
