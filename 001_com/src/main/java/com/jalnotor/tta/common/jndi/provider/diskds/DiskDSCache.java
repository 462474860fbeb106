package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.tta.common.jndi.provider.diskds.index.AttributeIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.NameIndex;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Disk directory cache that acts as its own object factory and
 * delegates object level functionality to a cache implementation.
 */
public abstract class DiskDSCache implements Lockable, DiskDSCacheInterface,
                                             DiskDSCacheObjectFactory
{
  /**
   * Fair lock, shared with the default cache implementation so both take the same read/write
   * guard.
   */
  ReentrantReadWriteLock guard = new ReentrantReadWriteLock(true);
  DiskDSCacheInterface cache = new DiskDSCacheImpl(this, guard);

  /**
   * Create a new disk cache.
   */  
  public DiskDSCache()
  {
  }

  /**
   * Change the cache implementation
   *
   * @param newCache The cache implementation
   */
  public void setCacheImpl(DiskDSCacheInterface newCache)
  {
    cache = newCache;
  }

  /**
   * Get the cache used to implement object level functionality
   *
   * @return The cache
   */
  protected DiskDSCacheInterface getCacheImpl()
  {
    return cache;
  }

  /**
   * Run the given runnable while holding the write lock of the
   * read/write guard, which is shared with the cache implementation.
   */
  public void runWithLock(Runnable runnable)
  {
    // The write lock cannot be taken while this thread holds read locks, so its read holds are
    // counted, released, and restored afterwards. For example, with two read holds, both are
    // dropped, the write lock is taken, and both are retaken before the write lock is released.
    ReentrantReadWriteLock lock = getReadWriteGuard();
    int h = lock.getReadHoldCount();
    getWriteLock(lock, h).lock();
    try
    {
      runnable.run();
    }
    finally
    {
      freeWriteLock(lock, h);
    }
  }

  /**
   * The cache's object pool
   *
   * @return The object pool
   */
  public ObjectPool getObjectPool()
  {
    return cache.getObjectPool();
  }

  /**
   * The cache's root table.
   */
  public Hashtable getTable()
  {
    return cache.getTable();
  }

  /**
   * This is the object factory.
   *
   * This method checks that the provided object
   * indeed is setup as the object factory and
   * nothing else. In effect, it's documentation.
   *
   * @param factory The object factory
   *
   * @throws IllegalArgumentException If <code>factory</code>
   *         is not this object
   */
  public void setFactory(DiskDSCacheObjectFactory factory)
  {
    // This object is always its own factory; passing any other factory is rejected.
    if (factory != this)
      throw new IllegalArgumentException("This object is a factory");
  }

  /**
   * The guard can't be replaced; this only checks that
   * the given guard is the one already in use.
   *
   * @throws IllegalArgumentException If <code>guard</code>
   *         is not this object's guard
   */
  public void setReadWriteGuard(ReentrantReadWriteLock guard)
  {
    // The guard is fixed for the object's life; only the same instance is accepted.
    if (guard != this.guard)
      throw new IllegalArgumentException("Can't replace guard");
  }

  /**
   * Get the read/write lock used to guard
   * the data structure.
   *
   * @return The read/write lock
   */
  public ReentrantReadWriteLock getReadWriteGuard()
  {
    return guard;
  }

  /**
   * Add an object to the cache.
   *
   * @param file The object's directory
   * @param obj The cache object
   */
  public DiskDSCacheObject put(File file, DiskDSCacheObject obj)
  {
    return cache.put(file, obj);
  }

  /**
   * Remove an object from cache but do not delete it.
   *
   * @param file The object's directory
   *
   * @return The object that was removed
   */
  public DiskDSCacheObject remove(File file)
  {
    return cache.remove(file);
  }

  /**
   * Lookup a cache object.
   * 
   * @param file The full path to the file cache object.
   *
   * @return The cached object or <code>null</code> if it
   *         was not found
   *
   * @throws SecurityException If a Security Manager exists and its SecurityManager.checkRead method denies read access to the file.
   * @throws IOException If an I/O error occurred.
   */
  public DiskDSCacheObject lookup(File file)
    throws SecurityException, IOException
  {
    // Lookups take only the read lock, so many can run at once while no writer holds the guard.
    ReentrantReadWriteLock lock = getReadWriteGuard();
    ReentrantReadWriteLock.ReadLock rl = lock.readLock();
    rl.lock();
    try
    {
      return cache.lookup(file);
    }
    finally
    {
      rl.unlock();
    }
  }

  /**
   * Delete the directory <code>dir</code> and all of
   * the child directories and objects contained in it.
   *
   * @throws SecurityException If a Security Manager exists and its SecurityManager.checkRead method denies read access to the file.
   * @throws IOException If an I/O error occurred.
   */
  public boolean delete(File dir,
                        boolean onobjects,
                        boolean onnameindices,
                        boolean onattributeindices)
    throws SecurityException, IOException
  {
    // Deletion needs exclusive access, so any read holds of this thread are released first and
    // restored afterwards.
    ReentrantReadWriteLock lock = getReadWriteGuard();
    int h = lock.getReadHoldCount();
    getWriteLock(lock, h).lock();
    try
    {
      return cache.delete(dir, onobjects, onnameindices, onattributeindices);
    }
    finally
    {
      freeWriteLock(lock, h);
    }
  }

  /** 
   * Get the name index for this cache.
   *
   * @return The name index
   */
  public NameIndex getNameIndex()
  {
    return cache.getNameIndex();
  }    

  /**
   * Set the name index for this cache.
   *
   * @param index The name index for names in the context
   */
  public void setNameIndex(NameIndex index)
  {
    cache.setNameIndex(index);
  }    

  /***************************************
   * AttributeIndexes management
   ***************************************/

  /**
   * Locate an attribute index
   */
  public AttributeIndex getAttributeIndex(String attrName)
  {
    return cache.getAttributeIndex(attrName);
  }

  /**
   * Add an atribute index.
   */
  public AttributeIndex addAttributeIndex(String attrName, AttributeIndex idx)
  {
    return cache.addAttributeIndex(attrName, idx);
  }

  /**
   * Add an atribute index
   */
  public AttributeIndex addAttributeIndex(String attrName, String attrSyntax)
  {
    // This base class supports no syntax-based index and returns null; subclasses decide which
    // syntaxes get an index.
    return null;
  }

  public int getIndexCount()
  {
    return cache.getIndexCount();
  }

  /**
   * Get a write lock.
   * This method is convenience method used to upgrade a read lock
   * to a write lock.
   *
   * @param lock The object containing the lock
   * @param h The read hold count for this thread
   *
   * @return The write lock
   */
  public final ReentrantReadWriteLock.WriteLock getWriteLock(ReentrantReadWriteLock lock, int h)
  {
    // Every read hold of this thread is released so the write lock can later be acquired without
    // deadlocking on itself. The caller must lock the returned write lock and later pass the same
    // count to freeWriteLock.
    if (h > 0)
    {
      ReentrantReadWriteLock.ReadLock l = lock.readLock();
      while (h-- > 0)
        l.unlock();
    }

    return lock.writeLock();
  }

  /**
   * Free the write lock.
   * This downgrades back to the read lock for the thread
   *
   * @param lock The object containing the lock
   * @param h The read hold count for this thread
   */
  public final void freeWriteLock(ReentrantReadWriteLock lock, int h)
  {
    try
    {
      // Read holds are retaken while the write lock is still held, which is allowed, so no other
      // writer can slip in between. The finally block still releases the write lock if relocking
      // fails.
      if (h > 0)
      {
        ReentrantReadWriteLock.ReadLock l = lock.readLock();
        while (h-- > 0)
          l.lock();
      }
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }
}
