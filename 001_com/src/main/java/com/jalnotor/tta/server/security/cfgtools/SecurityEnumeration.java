package com.jalnotor.tta.server.security.cfgtools;

import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.tta.server.security.IServerSecurityValues;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * SecurityEnumeration
 * Enumeration of the security methods in a comma-separated
 * security setting string.
 */
public class SecurityEnumeration implements Enumeration, IServerSecurityValues
    {

    /** contains the security string for iterating */
    String configString;

    /** used for iterating through various security tokens */
    StringSplitter configValues;

    /**
     * Primary constructor.
     *
     * @param _config comma-separated config string to be enumerated
     */
    public SecurityEnumeration(String _config)
    {
        // A null config leaves both fields null, so the enumeration is empty and reset() does
        // nothing.
        if (_config == null) return;

        configString = _config;
        configValues = new StringSplitter(_config, ",");
    }

    /**
     * Indicates whether the enumeration has more elements available
     * 
     * @return true - if available, false - if no more elements available
     */
    @Override
    public boolean hasMoreElements()
    {
        // Null here means the constructor got a null config, so there are no elements.
        if (configValues == null) return false;
        if (configValues.countTokens() > 0) return true;
        else return false;
    }

    /**
     * Returns the next element in the enumeration as a security method
     * 
     * @return SecurityMethod built from the next token
     * @throws NoSuchElementException
     */
    @Override
    public Object nextElement() throws NoSuchElementException
    {
        try
        {
            // Throws instead of returning null so callers get the same failure as reading past the
            // last token.
            if (configValues == null) 
            {
                throw new NoSuchElementException();
            }
            // Each token becomes a SecurityMethod even when unrecognised; callers must check
            // getIsValid().
            return new SecurityMethod(configValues.nextToken());
        }
        catch (NoSuchElementException nse)
        {
            throw nse;
        }
    }

    /**
     * Reset the enumeration
     */
    public void reset()
    {
        if (configString == null) return;
        // Builds a fresh splitter over the stored string so tokens are read again from the first
        // one.
        configValues = new StringSplitter(configString, ",");
    }

}
