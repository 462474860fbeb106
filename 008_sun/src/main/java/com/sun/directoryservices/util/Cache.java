/*
 * Size queries that ManagedCache implements; CachedObject callbacks receive the cache through this
 * type.
 */
package com.sun.directoryservices.util;

/**
 * A Cache .
 *
 */
public interface Cache
{
    public int size();

    public boolean isEmpty();
}
