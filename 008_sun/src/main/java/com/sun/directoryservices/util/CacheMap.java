package com.sun.directoryservices.util;

import com.sun.sgd.directoryservices.cache.ManagedCache;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

/**
 * The <code>CacheMap</code> provides basic functionality to cache objects
 * based on a user identifier, K.
 *
 */
public class CacheMap <K, V> implements Serializable
{
    /**
     * Only the two Hashtables and the cache field are serialized; ManagedCache must stay
     * serializable for this.
     */
    private static final long serialVersionUID = -6014658290704488179L;
    public static final String CACHE_TIMEOUT = "cache.CACHE_TIMEOUT";
    public static final String MAX_CACHE_SIZE = "cache.MAX_CACHE_SIZE";
    public static final String CACHE_ID = "cache.CACHE_ID";
    public static final String CONTROL_PREFIX = "cache";
    /**
     * 30 minutes default...
     */
    public static final long DEFAULT_TIMEOUT = 1800; // 30 minutes...
    protected final ManagedCache<K, V> cache;
    protected Hashtable<String, Object> environment;

    public CacheMap()
    {
        this(new Hashtable<String, Object>());
    }

    /**
     * Creates a new cache map.
     *
     * @param environment The configuration settings for this map.
     */
    public CacheMap(Hashtable<String, Object> environment)
    {
        // Must run before the cache is built, since CACHE_ID is read from the normalized
        // environment.
        initEnvironment(environment);
        cache = new ManagedCache<K, V>((String) this.environment.get(CACHE_ID));
        // Every map registers a new bean, so creating many maps creates many beans.
        MBeanRegistrar.register(cache);
    }

    /**
     * Initializes the environment.
     *
     * @param env
     */
    private void initEnvironment(Hashtable<String, Object> env)
    {
        Object value;
        if (env == null)
        {
            env = new Hashtable<String, Object>();
        }

        // Always null here, as only the constructor calls this.
        if (environment == null)
        {
            environment = new Hashtable<String, Object>();
        }

        // The default is a Long, so getTimeout always finds a Number when nothing is given.
        if (!env.containsKey(CACHE_TIMEOUT))
        {
            environment.put(CACHE_TIMEOUT, DEFAULT_TIMEOUT);
        }
        else
        {
            value = env.get(CACHE_TIMEOUT);
            long number;
            if (value instanceof String)
            {
                // "600" becomes 600L; non-numeric text throws NumberFormatException, not
                // CacheConfigurationException.
                number = Long.valueOf((String) value).longValue();
            }
            else if (value instanceof Number)
            {
                number = ((Number) (value)).longValue();
            }
            else
            {
                throw new CacheConfigurationException("Invalid timeout type: " + value);
            }

            environment.put(CACHE_TIMEOUT, number);
        }

        // Without an id, the identity hash code names the cache, e.g. "Cache" suffix gives "12345
        // Cache".
        if (!env.containsKey(CACHE_ID))
        {
            environment.put(CACHE_ID, Integer.toString(this.hashCode()));
        }
        else
        {
            environment.put(CACHE_ID, env.get(CACHE_ID));
        }

        int maxSize;
        // Optional; when absent no MAX_CACHE_SIZE key is stored.
        Object maxSizeObj = env.get(MAX_CACHE_SIZE);
        if (maxSizeObj != null)
        {
            if (maxSizeObj instanceof String)
            {
                maxSize = Integer.valueOf((String) maxSizeObj).intValue();
            }
            else if (maxSizeObj instanceof Number)
            {
                maxSize = ((Number) (maxSizeObj)).intValue();
            }
            else
            {
                throw new CacheConfigurationException("Invalid max_size type: " + maxSizeObj);
            }

            // Checked after conversion, so "0" and -5 are both refused.
            if (maxSize <= 0)
            {
                throw new CacheConfigurationException(
                    "Invalid zero or negative max_size value: " + maxSize);
            }

            // Stores the original object, a String stays a String, not the parsed int.
            environment.put(MAX_CACHE_SIZE, maxSizeObj);
        }
    }

    /**
     * Adds a setting to the environment of this map.
     */
    public void addToEnvironment(String name, Object value)
    {
        // Takes effect on later puts only, as the timeout is read per put.
        environment.put(name, value);
    }

    /**
     * Acquires a copy of the configuration settings for this instance of
     * <code>CacheMap</code>.
     */
    public Hashtable<String, Object> getEnvironment()
    {
        // Shallow copy: changes to it do not reach this map.
        return new Hashtable<String, Object>(environment);
    }

    /**
     * Returns true if the entry specified by the given is in the cache.
     *
     * @return true if the key is in the cache, false otherwise.
     */
    public boolean containsKey(K key)
    {
        return cache.containsKey(key);
    }

    /**
     * Expires an entry.
     *
     * @param key The id for the entry to remove
     */
    public void expire(K key)
    {
        // Reports objectExpired to CachedObject values instead of objectRemoved.
        cache.remove(key, false);
    }

    /**
     * Removes all cached elements from the cache.
     */
    public void flush()
    {
        cache.flush();
    }

    /**
     * Returns a cached object.  If there was no cached object then this
     * will return null;
     */
    public V get(K key)
        throws Exception
    {
        // Null both for a missing key and a key stored with a null value.
        return cache.get(key);
    }

    /**
     * Returns whether or not the map is empty.
     */
    public boolean isEmpty()
    {
        return cache.isEmpty();
    }

    /**
     * Caches <code>value</code> with the <code>key</code> as its identifier.
     * The timeout for this entry will be based on the map's environment.
     *
     * @param key The identifier of the entry.
     * @param value The value to cache.
     */
    public void put(K key, V value)
        throws Exception
    {
        if (key == null)
        {
            // Checked here because ManagedCache keeps keys in a TreeMap, which rejects null keys
            // in natural order.
            throw new CacheModificationException("Key cannot be null");
        }

        cache.put(key, value, getTimeout(environment));
    }

    /**
     * Caches <code>value</code> with the <code>key</code> as its identifier.
     * Timeout settings are also set with the given environment.
     */
    public void put(K key, V value, Hashtable env)
        throws Exception
    {
        if (key == null)
        {
            throw new CacheModificationException("Key cannot be null");
        }

        // A timeout absent from env falls back to this map's own setting.
        cache.put(key, value, getTimeout(env));
    }

    /**
     * Returns the size of the cache.
     */
    public int size()
    {
        return cache.size();
    }

    /**
     * Removes a cached object from the map.
     */
    public V remove(K key)
    {
        // Reports objectRemoved to CachedObject values.
        return cache.remove(key, true);
    }

    /**
     * Returns a list of all keys.
     */
    public Set<K> keySet()
    {
        return cache.keySet();
    }

    /**
     * @return The timeout in milliseconds, or the configured value unchanged
     *         if it is zero or negative.
     */
    protected long getTimeout(Hashtable env)
    {
        // Read in seconds; a Number or numeric String is accepted.
        Object ttlObj = env.get(CACHE_TIMEOUT);
        if (ttlObj == null)
        {
            ttlObj = environment.get(CACHE_TIMEOUT);
        }

        long ttl;
        if (ttlObj instanceof Number)
        {
            ttl = ((Number) (ttlObj)).longValue();
        }
        else if (ttlObj instanceof String)
        {
            ttl = Long.valueOf((String) ttlObj).longValue();
        }
        else
        {
            throw new CacheConfigurationException("Invalid timeout type: " + ttlObj);
        }

        // Zero and negatives pass through unscaled so -1 still means permanent to ManagedCache.
        if (ttl <= 0)
        {
            return ttl;
        }

        // Seconds to milliseconds, e.g. 1800 gives 1800000.
        return ttl * 1000;
    }
}
