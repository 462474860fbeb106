/*
 * Hands out one fair read/write lock per file name, created on first request under the map's
 * monitor.
 */
package com.jalnotor.jndi.provider.file;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileLocks {
	private static final HashMap<String, ReentrantReadWriteLock> locks = new HashMap<String, ReentrantReadWriteLock>();
	
	/**
	 * Keys are plain strings, so callers must use a single path form, as the absolute paths used
	 * here, for two references to one file to share a lock.
	 */
	private static ReentrantReadWriteLock getLock(String fileName) {
		ReentrantReadWriteLock ret = null;
		synchronized (locks) {
			ret = locks.get(fileName);
			if (ret == null) {
				ret = new ReentrantReadWriteLock(true);
				locks.put(fileName, ret);
			}
		}
		return ret;
	}
	
	public static ReentrantReadWriteLock.WriteLock getWriteLock(String fileName) {
		return getLock(fileName).writeLock();
	}
	
	public static ReentrantReadWriteLock.ReadLock getReadLock(String fileName) {
		return getLock(fileName).readLock();
	}
}
