/*
 * ManagedCache calls these on cached values after releasing its write lock; a put that replaces an
 * entry sends objectRemoved to the old value.
 */
package com.sun.directoryservices.util;

/**
 * A CachedObject.
 *
 */
public interface CachedObject
{
    public void objectAdded(Cache cache, Object key);

    public void objectRemoved(Cache cache, Object key);

    public void objectExpired(Cache cache, Object key);
}
