package com.jalnotor.cid.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys (as Integer) or the values of an IntHashtable bucket
 * array. Keys and values of the same table are visited in the same order.
 */
class IntHashtableEnumerator implements Enumeration
  {
  private final IntHashtableEntry table[];
  private final boolean keys;
  private int index;
  private IntHashtableEntry entry;

  IntHashtableEnumerator(IntHashtableEntry table[], boolean keys)
    {
    this.table = table;
    this.keys = keys;
    this.index = table.length;
    }

  public boolean hasMoreElements()
    {
    while (entry == null && index > 0)
      entry = table[--index];
    return(entry != null);
    }

  public Object nextElement()
    {
    if (!hasMoreElements())
      throw new NoSuchElementException("IntHashtableEnumerator");
    IntHashtableEntry e = entry;
    entry = e.next;
    return(keys ? (Object)Integer.valueOf(e.key) : e.value);
    }
  }
