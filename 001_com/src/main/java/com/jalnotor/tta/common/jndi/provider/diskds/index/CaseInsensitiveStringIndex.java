/*
 * Lower-cases every value before it reaches the case-sensitive string index, and lower-cases every
 * query key as well. Unlike the name variant, it converts values with String.valueOf, so
 * non-String values are accepted. For example, Integer 42 is indexed as "42".
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import com.jalnotor.jndi.search.StringApproximator;

import java.util.Enumeration;

/**
 * A variation of CaseSensitiveStringIndex that converts keys to lower
 * case.
 *
 */
public class CaseInsensitiveStringIndex extends CaseSensitiveStringIndex
{
  private static final long serialVersionUID = -362105699883068338L;

  /**
   * The one-argument parent constructor installs the split-Soundex approximator, so approximation
   * tokens are kept.
   */
  public CaseInsensitiveStringIndex (String ordUid)
  {
    super(ordUid);
  }
  
  /**
   * A null approximator leaves the parent without an approximation dictionary, so approximate
   * lookups fall back to the base index.
   */
  public CaseInsensitiveStringIndex (String ordUid, StringApproximator approximator)
  {
    super(ordUid, approximator);
  }  
  
  /**
   * The lower-casing wrapper sits in front of the parent's tokenising, so approximation tokens are
   * computed from lower-case text.
   */
  public synchronized void add (final Enumeration values, IndexedObject object)
  {
    super.add(
        new Enumeration()
        {
          public Object nextElement ()
          {
            return String.valueOf(values.nextElement()).toLowerCase();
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
            return String.valueOf(values.nextElement()).toLowerCase();
          }
          public boolean hasMoreElements ()
          {
            return values.hasMoreElements();
          }
        }, object);
  }
  
  /**
   * String.valueOf accepts any key. A null key becomes "null" instead of throwing.
   */
  public IndexEnumeration getEqualityIndex (Object key)
  {
    return super.getEqualityIndex(String.valueOf(key).toLowerCase());
  }
  
  public IndexEnumeration getApproximateIndex (Object key)
  {
    return super.getApproximateIndex(String.valueOf(key).toLowerCase());
  }
  
  public IndexEnumeration getSubstringIndex (String regexp, int pos)
  {
    return super.getSubstringIndex(regexp.toLowerCase(), pos);
  }
  
  public boolean contains (Object key)
  {
    return super.contains(String.valueOf(key).toLowerCase());
  }   
}
