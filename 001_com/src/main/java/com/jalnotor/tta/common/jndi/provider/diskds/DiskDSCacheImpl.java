package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.tta.common.jndi.provider.diskds.index.AttributeIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.NameIndex;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.NamingException;

/**
 * Default implementation of {@link DiskDSCacheInterface}.
 *
 */
class DiskDSCacheImpl
	implements DiskDSCacheInterface, Serializable
	{
	/** The serialVersionUID */
	private static final long serialVersionUID = -8595938783725421704L;
	/*
	 * The object factory and the guard lock.
	 */
	transient DiskDSCacheObjectFactory objectFactory;
	/**
	 * The guard is transient, so it is null after deserialization until setReadWriteGuard is
	 * called.
	 */
	transient ReentrantReadWriteLock lock;

	/*
	 * This is the hashtable for making references to DiskDSCacheObject
	 * instances to protect them from being garbage collected, keyed by
	 * their directory.
	 */
	transient Dictionary table;

	/*
	 * The cached objects, keyed by their path relative to the
	 * installation directory.
	 */
	Hashtable<String, DiskDSCacheObject> quickCache;

	/*
	 * The installation directory, used for making names relative.
	 */
	String prefix;
	
	/*
	 * The pool passed to objects stored in this cache, for Poolable
	 * instances.
	 */
	ObjectPool objectPool;

	/*
	 * Indices.  An optional NameIndex and, in addition,
	 * AttributeIndices may be set.
	 */
	Dictionary attributeIndices;
	NameIndex nameIndex;

	/**
	 * Constructor.
	 *
	 * @param objectFactory Used to create the cached objects.
	 * @param lock Used to guard the cache from concurrent access.
	 */
	public DiskDSCacheImpl(DiskDSCacheObjectFactory objectFactory, ReentrantReadWriteLock lock) {
		this.objectFactory = objectFactory;
		this.lock = lock;
		objectPool = new ObjectPool();
		// The install directory is the prefix that makeRelative strips to build the quickCache
		// keys.
		prefix = ServerPolicy.getServerPolicy().getBootstrapValues().getInstallDir();
		}

	/**
	 * Synchronized so that two threads cannot each create a separate table.
	 */
	synchronized void makeTable() {
		if (table == null) table = new Hashtable();
		if (quickCache == null)	quickCache = new Hashtable();
		return;
		}

	public ObjectPool getObjectPool() {
		return objectPool;
		}

	/**
	 * @return The Hashtable of all cached objects.
	 */
	public Hashtable getTable() {
		return quickCache;
		}

	/**
	 * Set the {@link DiskDSCacheObjectFactory} for this instance.
	 *
	 * @param objectFactory
	 */
	public void setFactory(DiskDSCacheObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
		return;
		}

	/**
	 * Set the value of the guard {@link ReentrantReadWriteLock} which
	 * guards this cache against concurrent access.
	 *
	 * @param lock The guard {@code ReentrantReadWriteLock} to use.
	 */
	public void setReadWriteGuard(ReentrantReadWriteLock lock) {
		this.lock = lock;
		return;
		}

	/**
	 * Get the read/write guard of this cache.
	 *
	 * @return The guard.
	 */
	public ReentrantReadWriteLock getReadWriteGuard() {
		return lock;
		}

	/**
	 * Put a new entry into the cache table; the cache replaces any entry
	 * it had previously for that file.
	 *
	 * @param directory
	 * @param cacheObject Contains the indexed data for that file.
	 * @return The {@link DiskDSCacheObject} previously registered for
	 * that key, or {@code null} if there previously was none.
	 */
	public DiskDSCacheObject put(File directory, DiskDSCacheObject cacheObject) {
		if (table == null) makeTable();
		quickCache.put(makeRelative(directory), cacheObject);
		// The object is stored under two keys: the relative path in quickCache and the File itself
		// in table.
		return (DiskDSCacheObject) table.put(directory, cacheObject);
		}

	public DiskDSCacheObject remove(File directory) {
		if (table == null) makeTable();
		quickCache.remove(makeRelative(directory));
		return (DiskDSCacheObject) table.remove(directory);
		}

	/**
	 * Lookup a {@link DiskDSCacheObject} by the {@link File} it wraps.
	 *
	 * @param file The {@link File} for which a {@code DiskDSCacheObject}
	 * is sought.
	 * @return A {@link DiskDSCacheObject} wrapping the given {@code File}.
	 * @throws SecurityException if for some reason an object cannot be
	 * returned.
	 * @throws IOException If for some reason an object cannot be returned.
	 */
	public DiskDSCacheObject lookup(File file) throws SecurityException, IOException {
		if (table == null) makeTable();

		// The check for an existing object and its creation run under one monitor, so each file
		// gets at most one cache object.
		synchronized (table) {
			DiskDSCacheObject cacheObject = (DiskDSCacheObject) table.get(file);

			if (cacheObject == null) {
				cacheObject = objectFactory.makeObject(file);
				quickCache.put(makeRelative(file), cacheObject);
				table.put(file, cacheObject);
				}

			return cacheObject;
			}
		}

	public boolean delete(File file, boolean onlyMe, boolean recursive, boolean all) throws SecurityException, IOException {
		if (table == null) makeTable();
		DiskDSCacheObject cacheObject = lookup(file);
		boolean deleted = cacheObject.deleteObject(onlyMe, recursive, all);
		if (deleted) {
			try {
				// A failure to update the indices is ignored; the object is already gone from
				// disk.
				cacheObject.removeFromIndices(cacheObject.getName(), cacheObject.getLoadedAttributes());
				}
			catch (NamingException ex) {}
			quickCache.remove(makeRelative(file));
			table.remove(file);

			File parent = new File(file.getParent());
			/* First lookup parent if in cache */
			DiskDSCacheObject parentObject = (DiskDSCacheObject) table.get(parent);
			// The parent is updated only if it is already cached; it is not looked up, so a parent
			// that was never loaded is not created here.
			if (parentObject != null) parentObject.remove(file.getName());
			}

		return deleted;
		}

	/**
	 * @return The {@link NameIndex}, if any.
	 */
	public NameIndex getNameIndex() {
		return nameIndex;
		}

	/**
	 * Set the {@link NameIndex} for the objects in this cache.
	 *
	 * @param index
	 */
	public void setNameIndex(NameIndex index) {
		nameIndex = index;
		return;
		}

	/**
	 * Retrieve the {@link AttributeIndex} for the given attribute
	 * (case-insensitive), or {@code null} if there was none.
	 *
	 * @param key The name of the attribute as a {@link String}.
	 * @return The {@link AttributeIndex} for that attribute, if any.
	 */
	public synchronized AttributeIndex getAttributeIndex(String key) {
		// Keys are lowercased on both add and get, so "CN" and "cn" map to the same index.
		return attributeIndices == null ? null : (AttributeIndex) attributeIndices.get(key.toLowerCase());
		}

	public synchronized AttributeIndex addAttributeIndex(String key, AttributeIndex index) {
		if (attributeIndices == null) attributeIndices = new Hashtable();
		return (AttributeIndex) attributeIndices.put(key.toLowerCase(), index);
		}

	/**
	 * @return The number of indices as an {@code integer}.
	 */
	public int getIndexCount() {
		// The count is the number of attribute indices, plus one if a name index is set.
		return nameIndex == null ? (attributeIndices==null ? 0 : attributeIndices.size()) : (attributeIndices==null ? 1 : attributeIndices.size() + 1);
		}

	/**
	 * Custom writeObject implementation which holds the read lock of
	 * the cache while writing.
	 *
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		ReadLock lock = getReadWriteGuard().readLock(); // ReentrantReadWriteLock - ReadLock
		lock.lock();

		try {
			stream.defaultWriteObject();
			}
		finally {
			lock.unlock();
			}

		return;
		}

	/**
	 * Every read hold this thread has is released first; asking for the write lock while still
	 * holding a read lock would block forever.
	 */
	public final WriteLock getWriteLock(ReentrantReadWriteLock lock, int readCount) {
		if (readCount > 0) {
			ReadLock readLock = lock.readLock();
			while (readCount-- > 0) readLock.unlock();
			}
	
		return lock.writeLock();
		}

	/**
	 * The read holds are taken back before the write lock is released. Because this thread holds
	 * the write lock, it can reacquire read locks without waiting for other writers.
	 */
	public final void freeWriteLock(ReentrantReadWriteLock lock, int readCount) {
		try {
			if (readCount > 0) {
				ReadLock readLock = lock.readLock();
				while (readCount-- > 0) readLock.lock();
				}
			}
		finally {
			lock.writeLock().unlock();
			}
		}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// The factory and lock are not serialized; the owner must supply them again, which
		// setTransients does.
		objectFactory = null;
		lock = null;
		makeTable();
		return;
		}

	private String makeRelative(File directory) {
		String path = directory.getAbsolutePath();
		// Assumes a separator follows the prefix, hence the +1. For example, prefix "/opt" and
		// path "/opt/a/b" give "a/b".
		return path.startsWith(prefix) ? path.substring(prefix.length()+1, path.length()) : path;
		}
	}
