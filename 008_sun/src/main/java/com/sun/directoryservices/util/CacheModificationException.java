package com.sun.directoryservices.util;

/**
 * Indicates that the modification to the cache (ie. put, delete, etc...)
 * has failed.
 *
 */
public class CacheModificationException extends RuntimeException
{
    /**
     * Unchecked, so callers of put need not declare it.
     */
    public CacheModificationException(String message)
    {
        super(message);
    }

    public CacheModificationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
