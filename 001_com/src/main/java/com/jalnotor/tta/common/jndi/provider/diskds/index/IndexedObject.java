package com.jalnotor.tta.common.jndi.provider.diskds.index;

/**
 * Objects that are in index caches must provide a unique identifier.
 *
 */
public interface IndexedObject
{
  /**
   * The name must be unique among indexed objects.
   */
  String getName();
}
