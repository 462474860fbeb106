package com.jalnotor.cid.event;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.cache.DictionaryCache;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Pending work to be done on this thread
 * Add runnable to pending work table with a interuption value in milliseconds.
 * If the runnable is not removed from the table it will be run on this
 * threads run loop at a time expiry value set as it was added when the runnable
 * was added to the table. 
 * @see Runnable
 */
public class SimplePendingWork implements PendingWork, Runnable {

	// stores the work keyed by token id
	private final DictionaryCache dictionary;
	/**
	 * A fair lock, so expiring work runs one item at a time in the order the locks were requested.
	 */
	private final ReentrantReadWriteLock guard = new ReentrantReadWriteLock(true);
	
	class WorkItem implements CachedObject {
		Runnable work;
		boolean shouldRunOnRemove;
		public WorkItem(Runnable work) {
			this.work = work;
		}
		public void setShouldRunOnRemove() {
			this.shouldRunOnRemove = true;
		}
		public Runnable getWork() {
			return work;
		}
		public void objectAdded(Cache cache, Object key) {
		}
		public void objectRemoved(Cache cache, Object key) {
			// Removal runs the work only when runWork flagged it; plain removeWork cancels
			// silently.
			if(shouldRunOnRemove) {
				objectExpired(cache,key);
			}
		}
		public void objectExpired(Cache cache, Object key) {
			ReentrantReadWriteLock.WriteLock lock = guard.writeLock();
			// Expired work runs under the write lock so two pieces of work never run at once.
			lock.lock();
			try {
				work.run();
			}
			catch(RuntimeException e) {
				Thread th = Thread.currentThread();
				ThreadGroup tg = th.getThreadGroup();
				// Runtime failures go to the thread group so one failing item does not stop the
				// expiry loop.
				tg.uncaughtException(th,e);
			}
			finally {
				lock.unlock();
			}
		}
	}
	
	public SimplePendingWork() {
		// The argument 1L is passed to the cache unchanged.
		dictionary = new DictionaryCache(1L);
	}

	// Runnable
	//
	
	/**
	 * Run the expiry loop of the work table
	 */
	public void run() {
		// Blocks in the cache's expiry loop; the thread running this is the one that fires
		// timeouts.
		dictionary.run();
	}
	
	/**
	 * Close the work table
	 */
	public void close() {
		dictionary.close();
	}

	
	// PendingWork
	/**
	 * Add work that is run when its time out expires unless removed first
	 * 
	 * @param key identifier of the work
	 * @param work work to run on expiry
	 * @param timeOut time in miliseconds before work is a timeout
	 * @return the work previously stored under the key, or null
	 */
	public synchronized Runnable addWork(Object key, Runnable work, long timeOut) {
		WorkItem item = new WorkItem(work);
		WorkItem label = (WorkItem)dictionary.put(key,item,timeOut);
		return label == null ? null : label.getWork();
	}
	
	/**
	 * If a event has not timed out we can remove it now and stop it from running.
	 * 
	 * @param key identifier of event
	 * @return the removed work, or null if there was none
	 */
	public synchronized Runnable removeWork(Object key) {
		WorkItem label = (WorkItem)dictionary.remove(key);
		return  label == null ? null : label.getWork();
	}

	/**
	 * Remove the work now and run it as it is removed.
	 * 
	 * @param key identifier of event
	 * @return the work, or null if there was none
	 */
	public synchronized Runnable runWork(Object key) {
		// Holding the dictionary lock keeps the entry from expiring between get and remove, so it
		// runs only once.
		synchronized(dictionary) {
			WorkItem label = (WorkItem)dictionary.get(key);
			if(label == null) {
				return null; // no such work
			}
			// Must be set before remove, since the removal callback checks it to decide whether to
			// run the work.
			label.setShouldRunOnRemove();
			dictionary.remove(key);
			return label.getWork();
		}
	}
	
	public synchronized boolean containsWork(Object key) {
		WorkItem label = (WorkItem)dictionary.get(key);
		return label != null;
	}
}
