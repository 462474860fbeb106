package com.jalnotor.tta.common.jndi.provider.diskds;

import java.io.File;
import java.io.IOException;

/**
 * Factory for Disk Storage objects.
 */
public class DiskDSCacheAsad extends DiskDSCache
{

  /**
   * Create a new cache of Asad Objects
   */
  public DiskDSCacheAsad()
  {
  }

  /**
   * Create a new disk cache object
   * from an Asad object.
   */
  public DiskDSCacheObject makeObject(File f)
    throws IOException
  {
    // Each object shares this cache's implementation, and with it the same guard.
    return new DiskDSCacheAsadObject(f, getCacheImpl());
  }
}
