/*
 * Declares index lookups by presence, equality, approximation and substring, each returning an
 * IndexEnumeration, plus a key membership test.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

public interface Index
{
  int STARTS_WITH = 0;
  
  int CONTAINS = 1;
  
  int ENDS_WITH = -1;
  
  IndexEnumeration getPresenceIndex();
  
  IndexEnumeration getEqualityIndex (Object key);
  
  boolean contains (Object key);
  
  IndexEnumeration getApproximateIndex (Object key);
  
  IndexEnumeration getSubstringIndex (String regexp, int pos);
}
