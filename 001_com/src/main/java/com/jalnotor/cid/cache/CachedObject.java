/*
 * Callbacks a cached value gets when a cache adds, removes or expires it.
 */
package com.jalnotor.cid.cache;

public interface CachedObject
{
  public void objectAdded(Cache cache, Object key);
  
  public void objectRemoved(Cache cache, Object key);
  
  public void objectExpired(Cache cache, Object key);
}
