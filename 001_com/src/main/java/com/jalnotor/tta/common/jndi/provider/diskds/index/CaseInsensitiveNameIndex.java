/*
 * Lower-cases every key on its way into, and back out of, the case-sensitive name index it
 * extends, so values differing only in case share one entry.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import com.jalnotor.jndi.search.StringApproximator;

import java.util.Enumeration;

public class CaseInsensitiveNameIndex extends CaseSensitiveNameIndex
{
  public CaseInsensitiveNameIndex (StringApproximator approximator)
  {
    super(approximator);
  }
  
  /**
   * Wraps the caller's enumeration in a lazy one that lower-cases each element as the parent reads
   * it. Every value must be a String or the cast throws ClassCastException. Names passed to the
   * inherited add(String, ...) reach this method too, so they are lower-cased as well.
   */
  public synchronized void add (final Enumeration values, IndexedObject object)
  {
    super.add(
        new Enumeration()
        {
          public Object nextElement ()
          {
            return ((String)values.nextElement()).toLowerCase();
          }
          public boolean hasMoreElements ()
          {
            return values.hasMoreElements();
          }
        }, object);
  }
  
  public synchronized void remove (final Enumeration values, IndexedObject object)
  {
    super.remove(
        new Enumeration()
        {
          public Object nextElement ()
          {
            return ((String)values.nextElement()).toLowerCase();
          }
          public boolean hasMoreElements ()
          {
            return values.hasMoreElements();
          }
        }, object);
  }
  
  /**
   * The key must be a String. A query of "Smith" becomes "smith", matching what add stored.
   */
  public IndexEnumeration getEqualityIndex (Object key)
  {
    return super.getEqualityIndex(((String)key).toLowerCase());
  }
  
  public IndexEnumeration getApproximateIndex (Object key)
  {
    return super.getApproximateIndex(((String)key).toLowerCase());
  }
  
  /**
   * The whole pattern is lower-cased, so its literal letters line up with the lower-cased stored
   * keys.
   */
  public IndexEnumeration getSubstringIndex (String regexp, int pos)
  {
    return super.getSubstringIndex(regexp.toLowerCase(), pos);
  }
  
  public boolean contains (Object key)
  {
    return super.contains(((String)key).toLowerCase());
  }    
}
