package com.jalnotor.cid.common;

/**
 * One entry of an IntHashtable bucket chain.
 */
class IntHashtableEntry
  {
  int hash;
  int key;
  Object value;
  IntHashtableEntry next;

  /**
   * Copies this entry and the rest of its chain, so a cloned table shares no
   * entries with the original.
   */
  protected Object clone()
    {
    IntHashtableEntry entry = new IntHashtableEntry();
    entry.hash = hash;
    entry.key = key;
    entry.value = value;
    entry.next = (next != null) ? (IntHashtableEntry)next.clone() : null;
    return(entry);
    }
  }
