/*
 * Chained bucket node for ObjectPool: cached hash, pooled value, next entry.
 */
package com.jalnotor.cid.common;

class ObjectPoolEntry
{
    int hash;
    Object value;
    ObjectPoolEntry next;
}
