/*
 * Lists the operations a cache provides to its entries: the shared read/write lock, lookup and
 * registration of entries by directory, the optional name index and attribute indices, and the
 * object pool.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.tta.common.jndi.provider.diskds.index.AttributeIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.NameIndex;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Defines a set of basic operations of the cache behind
 * {@link DiskDSCache}.
 *
 */
public interface DiskDSCacheInterface {
	public ObjectPool getObjectPool();
	public void setFactory(DiskDSCacheObjectFactory objectFactory);
	public void setReadWriteGuard(ReentrantReadWriteLock lock);
	public ReentrantReadWriteLock getReadWriteGuard();
	public DiskDSCacheObject put(File directory, DiskDSCacheObject cacheObject);
	public DiskDSCacheObject remove(File directory);
	public DiskDSCacheObject lookup(File directory) throws SecurityException, IOException;
	public boolean delete(File file, boolean onlyMe, boolean recursive, boolean all) throws SecurityException, IOException;
	public NameIndex getNameIndex();
	public void setNameIndex(NameIndex index);
	public AttributeIndex getAttributeIndex(String key);
	public AttributeIndex addAttributeIndex(String key, AttributeIndex index);
	public int getIndexCount();
	/**
	 * The caller passes its current read hold count. That many read holds are released and the
	 * write lock is returned unlocked, so the caller must lock it. freeWriteLock, given the same
	 * count, takes back the read holds and then unlocks the write lock.
	 */
	public WriteLock getWriteLock(ReentrantReadWriteLock lock, int readCount);
	public void freeWriteLock(ReentrantReadWriteLock lock, int readCount);
	public Hashtable getTable();
	}
