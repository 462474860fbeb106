package com.jalnotor.tta.common.license;

/**
 * A valid key for the same application has already been seen.
 * <br /><br />
 * A valid key for the same application has already been seen.
 *
 * @see LicenseKey
 */
public class DuplicateKeyException extends IncompatibleLicenseKeysException
{
    public final static String MSG = "duplicatekey" ;
    
    /**
	 * Create a DuplicateKeyException.
     * 
     * @param name the base name or description of both keys.
	 */
    public DuplicateKeyException(String name) 
    {
        super(MSG, "Duplicate License keys", name, name);
    }
}
