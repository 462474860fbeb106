/*
 * Keeps key-value entries that expire after a time to live, exposed as a Dictionary. Each key has
 * its value in entries and an absolute expiry time in timeoutTable, and every expiry is also held
 * in timeoutList, sorted ascending, which ends with the Long.MAX_VALUE entry added by the
 * constructor. The Scheduler built in init takes its next run time from the head of that list and
 * has a task that calls purge, which removes keys whose time has passed. put and each removal
 * signal the scheduler after changing the list. Values implementing CachedObject get added,
 * removed and expired callbacks, whose exceptions are swallowed.
 */
package com.jalnotor.cid.cache;

import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DictionaryCache extends Dictionary implements TimeoutMap,
        Runnable, Serializable, Cloneable
{
  private static final long serialVersionUID = -960513198540665725L;
  
  /**
   * Key to stored value; it is a Hashtable, so null keys and values are rejected.
   */
  Hashtable entries;
  /**
   * Key to absolute expiry time in milliseconds; remove and expire test a key's presence here, not
   * in entries.
   */
  Hashtable<Object, Long> timeoutTable;
  /**
   * Every live expiry time in ascending order, duplicates kept, plus the Long.MAX_VALUE entry, so
   * the list is never empty.
   */
  Vector<Long> timeoutList;
  /**
   * TTL in milliseconds used by the two-argument put.
   */
  long defaultTTL;

  /**
   * Not serialized; init rebuilds it after clone and after deserialization.
   */
  transient Scheduler scheduler;
  
  public void setDefaultTTL(long defaultTTL)
  {
    // Affects only later puts; expiry times already stored are not recomputed.
    this.defaultTTL = defaultTTL;
  }
  
  public long getDefaultTTL()
  {
    return defaultTTL;
  }
  
  /**
   * Must run after timeoutList exists, since the schedule reads it; each call replaces the
   * scheduler with a new one.
   */
  void init()
  {
    Schedule schedule = new Schedule()
    {
      public long nextRun(Runnable task, long now)
      {
        synchronized(DictionaryCache.this)
        {
          // The list is sorted, so its first element is the earliest expiry, and the
          // Long.MAX_VALUE entry keeps firstElement from throwing on an otherwise empty list.
          return (long)timeoutList.firstElement();
        }
      }
      
      @Override
      public void reset()
      {
      }
    };
    
    Runnable task = new Runnable()
    {
      public void run()
      {
        purge();
      }
    };
    
    scheduler = new Scheduler(schedule, task);
  }

  public DictionaryCache(long defaultTTL, int initialCapacity, 
          float loadFactor)
  {
    // A TTL of zero or less would make every default put expire on the next purge.
    if (initialCapacity <= 0 || loadFactor <= 0 || defaultTTL <= 0)
    {
      throw new IllegalArgumentException();
    }

    entries = new Hashtable(initialCapacity, loadFactor);
    timeoutTable = new Hashtable(initialCapacity, loadFactor);
    timeoutList = new Vector(initialCapacity);
    timeoutList.addElement(Long.MAX_VALUE);
    this.defaultTTL = defaultTTL;

    init();
  }

  public DictionaryCache(long defaultTTL, int initialCapacity)
  {
    this(defaultTTL, initialCapacity, 0.75f);
  }

  public DictionaryCache(long defaultTTL)
  {
    this(defaultTTL, 101, 0.75f);
  }

  public synchronized Object clone()
  {
    try
    {
      // super.clone copies fields by reference, so the three collections are cloned to give the
      // copy its own tables, while the stored values are shared; init then gives it its own
      // scheduler.
      DictionaryCache newobj = (DictionaryCache) super.clone();
      newobj.entries = (Hashtable) entries.clone();
      newobj.timeoutTable = (Hashtable) timeoutTable.clone();
      newobj.timeoutList = (Vector) timeoutList.clone();
      newobj.init();
      return newobj;
    }
    catch(CloneNotSupportedException e)
    {
      throw new InternalError();
    }
  }

  public void run()
  {
    // Delegates to the scheduler built in init, whose task calls purge.
    scheduler.run();
  }

  public void close()
  {
    scheduler.cancel();
  }

  public void purge()
  {
    // now is read once, so every key in this pass is judged against the same instant.
    long now = System.currentTimeMillis();
    Vector<Object> expiredKeys = new Vector<Object>();

    synchronized(this)
    {
      // Collect the keys whose timeout has passed.
      for(Enumeration e = timeoutTable.keys(); e.hasMoreElements();)
      {
        Object k = e.nextElement();
        Long t = timeoutTable.get(k);
        // Strict comparison: a key whose expiry equals now survives this pass.
        if(t < now)
          expiredKeys.addElement(k);
      }
    }

    // Expiry runs outside the lock so callbacks don't hold it; expire rechecks each key because a
    // put between the two steps may have extended its time.
    for(Enumeration e = expiredKeys.elements(); e.hasMoreElements();)
    {
      Object k = e.nextElement();
      expire(k, now);
    }
  }

  public synchronized int size()
  {
    return entries.size();
  }

  public synchronized boolean isEmpty()
  {
    return entries.isEmpty();
  }

  public synchronized Enumeration keys()
  {
    return entries.keys();
  }

  public synchronized Enumeration elements()
  {
    return entries.elements();
  }

  public synchronized Object get(Object key)
  {
    return entries.get(key);
  }

  public synchronized Long getExpiryTime(Object key)
  {
    // Gives the absolute expiry in milliseconds, or null when the key is absent.
    Object value = timeoutTable.get(key);
    return ((value == null) ? null : (Long) value);
  }

  public Object put(Object key, Object value)
  {
    return put(key, value, defaultTTL);
  }

  public Object put(Object key, Object value, long ttl)
  {
    Object old;

    synchronized(this)
    {
      // Example: now 1000 and ttl 500 give 1500. A ttl large enough to overflow to a negative sum
      // becomes Long.MAX_VALUE, so the entry effectively never expires; a ttl of zero or less
      // gives 0, which the next purge removes.
      long timeoutTime = System.currentTimeMillis() + ttl;
      if(timeoutTime < 0)
        timeoutTime = Long.MAX_VALUE;

      if(ttl <= 0)
        timeoutTime = 0;

      Long t = timeoutTime;
      // entries is updated first, so if Hashtable rejects a null key or value nothing else has
      // changed.
      old = entries.put(key, value);
      // Replacing a key drops its old expiry from the list, so the list holds one time per key
      // plus the Long.MAX_VALUE entry.
      Long oldT = timeoutTable.put(key, t);
      if(oldT != null)
        removeTimeout(oldT);
      insertTimeout(t);

      // Callbacks fire only when the value reference changes; putting the same object again only
      // refreshes its timeout. Both run while the cache lock is held.
      if(value != old && value instanceof CachedObject)
        try
        {
          ((CachedObject) value).objectAdded(this, key);
        }
        catch(Exception ignore)
        {
        }

      if(value != old && old instanceof CachedObject)
        try
        {
          ((CachedObject) old).objectRemoved(this, key);
        }
        catch(Exception ignore)
        {
        }
    }

    // Called after the lock is released, once the head of the list may have changed.
    scheduler.interrupt();
    return old;
  }

  public Object remove(Object key)
  {
    Object value;
    synchronized(this)
    {
      // A key missing from timeoutTable counts as absent, so null comes back with no callback and
      // no scheduler signal.
      Long t = timeoutTable.remove(key);
      if(t == null)
        return null;
      removeTimeout(t);

      value = entries.remove(key);
    }

    return haveRemoved(key, value, false);
  }

  /**
   * Removes all entries from the cache.
   */
  public void clear()
  {
    // Keys are copied under the lock, then each is removed through remove, so every removal fires
    // its callback outside the lock; keys put meanwhile stay.
    Vector<Object> keys = new Vector<Object>();
    synchronized(this)
    {
      for(Enumeration e = entries.keys(); e.hasMoreElements();)
      {
        keys.addElement(e.nextElement());
      }
    }
    
    for(Enumeration e = keys.elements(); e.hasMoreElements();)
    {
      remove(e.nextElement());
    }
  }

  Object expire(Object key, long now)
  {
    Object value;
    synchronized(this)
    {
      Long t = timeoutTable.get(key);
      if(t == null)
        return null;

      // Recheck under the lock: a put after purge collected this key may have moved its time past
      // now, in which case the entry stays and its current value is returned.
      if(t < now)
      {
        timeoutTable.remove(key);
        removeTimeout(t);
        value = entries.remove(key);
      }
      else
        return entries.get(key);
    }

    return haveRemoved(key, value, true);
  }

  /**
   * Fires objectExpired or objectRemoved according to wasExpired, ignores their exceptions,
   * signals the scheduler and returns the removed value.
   */
  Object haveRemoved(Object key, Object value, boolean wasExpired)
  {
    if(value instanceof CachedObject)
    {
      try
      {
        if(wasExpired)
        {
          ((CachedObject) value).objectExpired(this, key);
        }
        else
        {
          ((CachedObject) value).objectRemoved(this, key);
        }
      }
      catch(Exception ignore)
      {
      }
    }

    scheduler.interrupt();

    return value;
  }

  // A binary insertion keeps the timeout list sorted.
  private void insertTimeout(Long t)
  {
    int low = 0;
    int high = timeoutList.size();
    int mid = low + (high - low) / 2;
    long tvalue = t.longValue();

    // Finds the first index whose value is not below t, stopping early on an equal value. Example:
    // list [100, 300, MAX], t 200: mid 1, 200 < 300 so high 1, mid 0; 200 > 100 so low 1, mid 1;
    // the loop ends and 200 goes in at index 1.
    while(mid < high)
    {
      long value = timeoutList.elementAt(mid).longValue();
      if(tvalue == value)
      {
        break;
      }
      else if(tvalue < value)
      {
        high = mid;
      }
      else
      {
        low = mid + 1;
        if(high < low)
          high = low;
      }

      mid = low + (high - low) / 2;
    }

    timeoutList.insertElementAt(t, mid);
  }

  private void removeTimeout(Long t)
  {
    // Removes the first equal element; with duplicate times any one of them serves, since only the
    // values matter.
    timeoutList.removeElement(t);
  }

  private void readObject(ObjectInputStream in) throws IOException,
          ClassNotFoundException
  {
    // Restores the serialized tables first, because init's schedule reads timeoutList.
    in.defaultReadObject();
    init();
  }
}
