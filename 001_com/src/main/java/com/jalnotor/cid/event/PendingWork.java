package com.jalnotor.cid.event;

/**
 * Work is queued for execution at some future date.
 * This is some asynchronous work used for a event timeout for example.
 * When the work has not completed by its future date this work is done.
 * The work can be removed before the timeout and this effectively cancels
 * the expiry.  
 */
public interface PendingWork {
	public void close();
	/**
	 * Returns the work previously stored under the same key, or null; the new entry replaces it.
	 */
	public Runnable addWork(Object key, Runnable work, long timeOut);
	/**
	 * Removing before the timeout cancels the work; null means it already ran or was never added.
	 */
	public Runnable removeWork(Object key);
	public Runnable runWork(Object key);
	public boolean containsWork(Object key);
}
