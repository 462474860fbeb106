package com.sun.directoryservices.util;

/**
 * Indicates that a cache setting (such as the timeout) has a value the cache cannot use.
 *
 */
public class CacheConfigurationException extends RuntimeException
{
    /**
     * Unchecked, as the cache constructors that throw it declare nothing.
     */
    public CacheConfigurationException(String message)
    {
        super(message);
    }
}
