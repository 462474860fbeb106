package com.jalnotor.cid.common.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys or the values of an EasyCloneHashtable bucket array.
 * Keys and values of the same array are visited in the same order.
 */
class HashtableEnumerator implements Enumeration {

    private final ECHashtableEntry[] table;
    private final boolean keys;
    private int index;
    private ECHashtableEntry entry;

    HashtableEnumerator(ECHashtableEntry[] table, boolean keys) {
        this.table = table;
        this.keys = keys;
        this.index = table.length;
    }

    public boolean hasMoreElements() {
        while (entry == null && index > 0) {
            entry = table[--index];
        }
        return entry != null;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException("HashtableEnumerator");
        }
        ECHashtableEntry e = entry;
        entry = e.next;
        return keys ? e.key : e.value;
    }
}
