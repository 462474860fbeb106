package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ConnectionCookieCache extends OnDiskCache
{
    // Following field is number of bytes a record in the cookie cache
    // saved on disk would use. Only the timestamp prefix of a cookie is stored.
    private static final int RECORD_SIZE = 16;
    
    protected static final String CACHE_FILENAME = "/var/info/conncookiecache";


    /**
     * Created eagerly at class load; the constructor reads the on-disk cache then.
     */
    private static ConnectionCookieCache m_instance = new ConnectionCookieCache();

    private final List<String> m_cookieCache;

    private long m_nextPurgeTime;
    /**
     * Reconnection timer, turned into milliseconds in the constructor.
     */
    private int m_timeout = 
        ServerPolicy.getServerPolicy().getSOReconnectionTimer();

    private static final String MEM_BLANK = "";

    private final ReentrantReadWriteLock m_lock;

    private ConnectionCookieCache()
    {
        super(CACHE_FILENAME, "ConnectionCookieCache thread", RECORD_SIZE);
        // To have a cached cookie last twice as long as the longest time a client
        // will retry to connect to server, so that a cookie is guaranteed to be
        // reused/purged.
        m_timeout = m_timeout * 2 * 1000; // twice the timer, in milliseconds
        m_nextPurgeTime = m_timeout + System.currentTimeMillis();
        m_cookieCache = new ArrayList<String>(INITIAL_SIZE);
        m_lock = new ReentrantReadWriteLock(true);                                      
        readCache();
    }

    public static ConnectionCookieCache getInstance()
    {
        return m_instance;
    }

    public void addCookie(String cookie)
    {
        addCookie(cookie, true);
    }

    protected void addCookie(String cookie, boolean toFile)
    {
        // Throws if the cookie has no ":"; a cookie without one cannot be cached.
        String shortCookie = getShortUniquePrefix(cookie);
        final ReentrantReadWriteLock.WriteLock lock = m_lock.writeLock();
        lock.lock();
        try {
	        m_cookieCache.add(shortCookie);
            // Entries reloaded from disk skip writing back to the file.
            if (toFile)
                addToCache(shortCookie);
        }
        finally {
            lock.unlock();
        }
    }

    public void removeCookie(String cookie)
    {
        removeCookieWork(getShortUniquePrefix(cookie));
    }

    public void updateCookie(String oldCookie, String newCookie)
    {
        // Replaces an existing entry for client.
        String oldShortCookie = getShortUniquePrefix(oldCookie);
        String newShortCookie = getShortUniquePrefix(newCookie);
        final ReentrantReadWriteLock.WriteLock lock = m_lock.writeLock();
        lock.lock();
        // Memory and file are both updated under one write lock so readers never see half a
        // replacement.
        try {
        	// List.remove drops only the first matching entry, so duplicates survive.
        	m_cookieCache.remove(oldShortCookie);
            removeFromCache(oldShortCookie);
            m_cookieCache.add(newShortCookie);
            addToCache(newShortCookie);
        }
        finally {
            lock.unlock();
        }
    }

    public boolean isCached(String cookie)
    {
        final ReentrantReadWriteLock.ReadLock lock = m_lock.readLock();
        lock.lock();
        try {
        	String shortCookie = getShortUniquePrefix(cookie);
            // A blank prefix never counts as cached.
            return ((!MEM_BLANK.equals(shortCookie)) && m_cookieCache.contains(shortCookie));
        }
        finally {
            lock.unlock();
        }
    }

    protected void loadedFromDisk(String cookie)
    {
        addCookie(cookie, false);
    }

    protected void purgeCache()
    {
        // Zero means purging is off; that includes after the first purge below.
        if (m_nextPurgeTime == 0)
            return; // we do not have a timeout set for cache
        long now = System.currentTimeMillis();
        if (now < m_nextPurgeTime)
            return; // not needed yet
        List<String> expiredCookies = new ArrayList<String>();
        // Reads the list under the read lock; the entries are parsed as timestamps, so every
        // stored prefix must be numeric.
        final ReentrantReadWriteLock.ReadLock lock = m_lock.readLock();
        lock.lock();
        try {
            for (String cookie : m_cookieCache) {
                // Example: with a 60000 ms timeout, a cookie stamped 70000 ms ago is expired.
                long ts = Long.valueOf(cookie).longValue();
                long diff = now - ts;
                // assume clocks in sync or within
                // few (<10) secs of each other
                if ((diff) > m_timeout)
                    expiredCookies.add(cookie);
            }
        }
        finally {
            lock.unlock();
        }
        // Zeroed before removal, so purging runs at most once unless m_nextPurgeTime is set again.
        m_nextPurgeTime = 0;
        // Removal happens after the scan so the list is not changed while it is being iterated.
        for (String shortCookie : expiredCookies) {
            removeCookieWork(shortCookie);
        }
    }

    private String getShortUniquePrefix(String cookie)
    {
        // Example: "1234:567:host" gives "1234".
        return (cookie.substring(0,cookie.indexOf(":")));
    }

    private void removeCookieWork(String shortCookie)
    {
        // Separated from public methods so that we are able to
        // remove using the short-unique-cookie as well as the original cookie
        final ReentrantReadWriteLock.WriteLock lock = m_lock.writeLock();
        lock.lock();
        try {
        	m_cookieCache.remove(shortCookie);
            removeFromCache(shortCookie);
        }
        finally {
            lock.unlock();
        }
    }
}
