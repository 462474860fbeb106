/*
 * Read-only cache view: entry count, emptiness check and an enumeration of stored values.
 */
package com.jalnotor.cid.cache;

import java.util.Enumeration;

public interface Cache
{
  public int size();
  
  public boolean isEmpty();
  
  public Enumeration elements();
}
