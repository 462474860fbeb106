/*
 * Adds keyed put, get and remove to Cache, each entry having a time to live and a readable expiry
 * time.
 */
package com.jalnotor.cid.cache;

import java.util.Enumeration;

public interface TimeoutMap extends Cache
{
  public Object put(Object key, Object data);

  public Object put(Object key, Object data, long ttl);

  public Object remove(Object key);

  public Object get(Object key);

  public Enumeration keys();
  
  public Long getExpiryTime(Object key);
}
