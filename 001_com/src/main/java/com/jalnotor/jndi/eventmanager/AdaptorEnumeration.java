package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.event.EventAdaptor;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Utility class.  Enumerates the values of the JNDI event
 * adaptor table whose keys match either of two key names.
 **/
class AdaptorEnumeration implements Enumeration
{

    /**
     * Walks the key set directly, so the table must not change structurally while this enumeration
     * is in use.
     */
    private Iterator<String> enm;
    private Map<String, EventAdaptor> table;
    private String key1;
    private String key2;
    /**
     * Holds the adaptor to be returned next; null means the enumeration has ended.
     */
    private Object next;
    private boolean allListeners;


    /**
     * If "exact" is true, only keys that start with a key name match;
     * otherwise keys that are a prefix of a key name match as well.
     **/
    AdaptorEnumeration(Map<String, EventAdaptor> table, boolean exact, String key1,
            String key2)
    {
        this.table = table;
        enm = table.keySet().iterator();
        this.key1 = key1;
        this.key2 = key2;
        allListeners = !exact;
        // Primes "next" so hasMoreElements is correct before the first nextElement call.
        getNextFrom(null);
    }


    /**
     * Advance to the next matching adaptor and return "previous".
     * If no more adaptors are left, the enumeration ends.  If an error
     * occurs, null is returned and the enumeration ends.
     **/
    private Object getNextFrom(Object previous)
    {
        Object result = previous;
        try
        {
            // Cleared first so that running out of keys or an exception leaves the enumeration
            // ended.
            next = null;
            while (enm.hasNext())
            {
                Object key = enm.next();
                // With allListeners, a stored key that is a prefix of key1 also matches, so
                // adaptors registered above the name are included; otherwise the key must start
                // with key1.
                if (key1 != null && ((allListeners && key1.startsWith((String) key)) || ((String) key).startsWith(key1)))
                {
                    next = table.get(key);
                    break;
                }
                else if (key2 != null && ((allListeners && key2.startsWith((String) key)) || ((String) key).startsWith(key2)))
                {
                    next = table.get(key);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // A failure, such as a non-String key or a concurrent change, ends the enumeration and
            // makes this call return null.
            result = null;
        }
        return result;
    }


    public boolean hasMoreElements()
    {
        return next != null;
    }


    public Object nextElement()
    {
        if (next == null)
        {
            throw new NoSuchElementException();
        }
        // Returns the adaptor found earlier while looking ahead to the following one.
        return getNextFrom(next);
    }
}
