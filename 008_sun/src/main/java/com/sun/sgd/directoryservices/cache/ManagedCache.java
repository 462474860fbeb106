package com.sun.sgd.directoryservices.cache;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.core.jmx.CacheManager;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.NotCompliantMBeanException;

/**
 * A managed key-value container, it will constantly keep track of all of the
 * objects entering and leaving the cache based on their requested TTL
 * (time to live) period.  This is usually used with caches that use time outs.
 */
public class ManagedCache <K, V> extends ManagedObject implements ManagedBean, Cache
{
    private static final long serialVersionUID = 6833836215326073951L;
    /**
     * Sorted maps, so keys must be mutually comparable.
     */
    private TreeMap<K, ManagedValue<V>> cacheMap = new TreeMap<K, ManagedValue<V>>();
    /**
     * Expiry time in ms to the keys expiring then; permanent entries are never listed here.
     */
    private TreeMap<Long, List<K>> timeoutMap = new TreeMap<Long, List<K>>();

    public ManagedCache(String name)
    {
        super(name + " Cache");
    }

    /**
     * Adds a value to the managed cache, for the specified amount of time.
     * Any entry already present for the key is replaced.
     *
     * @param key The object's unique id.
     * @param value The object to manage.
     * @param ttl The time to live for the object in the cache (in milleseconds).  A negative
     *            value flags that this is a permanent entry.
     */
    public void put(K key, V value, long ttl)
    {
        ManagedValue<V> old = null;
        takeWriteLock();
        try
        {
            // Drops any old entry and its timeout slot first, so a key lives in one slot only; a
            // replaced CachedObject gets objectRemoved.
            old = unlink(key);
            List<K> keys;
            // ttl 0 expires at once; a negative ttl stores -1 and never expires.
            Long timeout = ttl >= 0 ? System.currentTimeMillis() + ttl : -1L;
            ManagedValue<V> obj = new ManagedValue<V>(value, timeout);
            cacheMap.put(key, obj);
            if (timeout >= 0)
            {
                if (timeoutMap.containsKey(timeout))
                {
                    keys = timeoutMap.get(timeout);
                }
                else
                {
                    keys = new ArrayList<K>();
                }

				keys.add(key);
                timeoutMap.put(timeout, keys);
                // Only force a thread rest when the new value reduces our sleep time of our manager
                if (!isManagerRunning())
                {
                    startManager();
                }
                else
                {
                    // Wakes the manager only when this entry is now the earliest expiry,
                    // shortening its wait.
                    if (timeout == timeoutMap.firstKey())
                    {
                        interruptManager();
                    }
                }
            }
        }
        finally
        {
            releaseWriteLock();
        }

        // Outside the lock so callbacks can use the cache without holding it.
        if (old != null && old.value instanceof CachedObject)
        {
            ((CachedObject) old.value).objectRemoved(this, key);
        }
        if (value instanceof CachedObject)
        {
            ((CachedObject) value).objectAdded(this, key);
        }
    }

    /**
     * Acquires an object from the cache.
     *
     * @return The object or null if there is no object for the specified id.
     */
    public V get(K key)
    {
        takeReadLock();
        try
        {
            ManagedValue<V> obj = cacheMap.get(key);
            return obj == null ? null : obj.value;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Unlinks the entry for the key and its timeout slot; the caller holds the write lock.
     */
    private ManagedValue<V> unlink(K key)
    {
        ManagedValue<V> removed = cacheMap.remove(key);
        if (removed != null)
        {
            // Permanent entries have timeout -1, which is never a key, so keys is null for
            // them.
            List<K> keys = timeoutMap.get(removed.timeout);
            if (keys != null)
            {
                // Taken before removal, as the first key may vanish below.
                boolean tellManager = removed.timeout.equals(timeoutMap.firstKey());
                if (keys.remove(key) && tellManager && keys.isEmpty())
                {
                    interruptManager();
                }

                // Empty slots are dropped so firstKey always names a pending expiry.
                if (keys.isEmpty())
                {
                    timeoutMap.remove(removed.timeout);
                }
            }
        }
        return removed;
    }

    /**
     * Removes an entry from the cache cache.
     */
    public V remove(K key, boolean asRemove)
    {
        V value = null;
        takeWriteLock();
        try
        {
            ManagedValue<V> removed = unlink(key);
            if (removed != null)
            {
                value = removed.value;
            }
        }
        finally
        {
            releaseWriteLock();
        }

        // Callbacks run after unlocking, as in put.
        if (value instanceof CachedObject)
        {
            if (asRemove)
            {
                ((CachedObject) value).objectRemoved(this, key);
            }
            else
            {
                ((CachedObject) value).objectExpired(this, key);
            }
        }

        return value;
    }

    /**
     * Returns true if the cache is empty.
     *
     * @return true if the cache is empty.
     */
    public boolean isEmpty()
    {
        takeReadLock();
        try
        {
            return cacheMap.isEmpty();
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Returns true if the entry specified by the given is in the cache.
     *
     * @return true if the key is in the cache, false otherwise.
     */
    public boolean containsKey(K key)
    {
        takeReadLock();
        try
        {
            return cacheMap.containsKey(key);
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * @return The size of this cache.
     */
    public int size()
    {
        takeReadLock();
        try
        {
            return cacheMap.size();
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Returns a copy of the key set for this list.
     *
     * @return The set of keys that correspond to the values in this cache.
     */
    public Set<K> keySet()
    {
        takeReadLock();
        try
        {
            return new TreeSet<K>(cacheMap.keySet());
        }
        finally
        {
            releaseReadLock();
        }
    }


    /**
     * Removes all entries from the cache.
     */
    public void flush()
    {
        takeWriteLock();
        try
        {
            cacheMap.clear();
            timeoutMap.clear();
            // Wakes the manager so it sees no timeouts and exits.
            if (isBeingManaged() && isManagerRunning())
            {
                interruptManager();
            }
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Holds a cached value together with the time it expires.
     */
    private class ManagedValue<V>
    {
        V value;
        Long timeout;

        ManagedValue(V value, Long timeout)
        {
            this.value = value;
            this.timeout = timeout;
        }
    }


    // MBEAN SPECIFIC CODE FOR THE MANAGER.
    protected static final AtomicInteger MBID =
        new AtomicInteger();

    public Object getBean()
        throws NotCompliantMBeanException
    {
        return new CacheManager(this);
    }

    public String getBeanName()
    {
        if (name != null)
        {
            // ":" is replaced to keep the bean name free of it; the counter makes each name
            // unique.
            return name.replaceAll(":", "-") + "_" + MBID.getAndIncrement();
        }

        return getBeanType() + "_" + MBID.getAndIncrement();
    }

    public String getBeanType()
    {
        return "Cache";
    }

    public boolean isSet()
    {
        takeReadLock();
        try
        {
            return cacheMap.size() > 0;
        }
        finally
        {
            releaseReadLock();
        }
    }

    public boolean hasTimeout()
    {
        takeReadLock();
        try
        {
            return timeoutMap.size() > 0;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * @return The timeout for the next expiring entry.
     */
    public long getTimeout()
    {
        takeReadLock();
        try
        {
            return hasTimeout() ? timeoutMap.firstKey() : -1;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * @return The time left until the next entry expires, or -1 if no entry expires.
     */
    public long getTtl()
    {
        takeReadLock();
        try
        {
            long timeout = getTimeout();
            // 0 and -1 both mean nothing pending here.
            return timeout > 0 ? getTimeout() - System.currentTimeMillis() : -1;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Removes entries that have timed out.
     */
    public void timedOut()
    {
        // Runs under the write lock taken by run; the slot is removed before each key is expired.
        List<K> expiredEntries = timeoutMap.remove(getTimeout());
        if (expiredEntries == null)
        {
            return;
        }

        for (K expiredEntry : expiredEntries)
        {
            // Each key is reported as expired, not removed.
            remove(expiredEntry, false);
        }
    }

    /**
     * no-op
     */
    public void updateTTL(long ttl)
    {

    }

}
