/*
 * Holds one key-value node with its cached hash and next link; clone copies hash, key and value
 * but sets next to null.
 */
package com.jalnotor.cid.common.util;

class ECHashtableEntry {
    private static final long serialVersionUID = 8586322315587317397L;
    int hash;
    Object key;
    Object value;
    ECHashtableEntry next;

    protected Object clone() {
      ECHashtableEntry entry = new ECHashtableEntry();
      entry.hash = hash;
      entry.key =  key;
      entry.value = value;
      entry.next = null;

      return entry;
    }
}
