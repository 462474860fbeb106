/*
 * Lets a thread that holds nReads read holds on a ReentrantReadWriteLock write. getWriteLock drops
 * the holds and returns the write lock still unlocked, for the caller to lock; freeWriteLock takes
 * the holds back before releasing the write lock.
 */
package com.jalnotor.cid.common;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RRWL16Methods
{
	public static ReentrantReadWriteLock.WriteLock getWriteLock(ReentrantReadWriteLock rwLock, int nReads)
	{
		if (nReads > 0)
		{
			ReentrantReadWriteLock.ReadLock rLock = rwLock.readLock();
			// The read holds must go first, since this lock cannot upgrade a read hold and a write
			// lock() would wait forever.
			while (nReads-- > 0)
			{
				rLock.unlock();
			}
		}
		return (rwLock.writeLock());
	}
	
	public static void freeWriteLock(ReentrantReadWriteLock rwLock, int nReads)
	{
		try
		{
			if (nReads > 0)
			{
				ReentrantReadWriteLock.ReadLock rLock = rwLock.readLock();
				while (nReads-- > 0)
				{
					rLock.lock();
				}
			}
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
}
