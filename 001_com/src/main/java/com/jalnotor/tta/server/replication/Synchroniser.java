package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.RRWL16Methods;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/** Base class for Synchronisers */

public abstract class Synchroniser implements Runnable {

	private static final ReentrantReadWriteLock SYNC_LOCK =
		new ReentrantReadWriteLock(true);
	long ctime;
	
	public Synchroniser() {
		// Creation time; last run times older than this read as -1.
		ctime = System.currentTimeMillis();
	}
	
	protected volatile boolean stopped;
	
	public void stop()
	{
		stopped = true;
	}
	
	@Override
	public void run() {
		try {
			synchroniseNow();
		} catch (CommunicationException ex) {
			// failures are not reported here
		} catch (NamingException ex) {
		} catch (RuntimeException ex) {
		} finally {
			// Record the run time however the run ends
			lastRunTime = System.currentTimeMillis();

		}
	}

	// Time of the last synchronisation which completed without an exception
	long lastSynchronisationTime = -1;
	long lastRunTime = -1;

	public long getLastRunTime() {
		// -1 until this synchroniser has run
		return lastRunTime < ctime ? -1 : lastRunTime;
	}

	public long getLastSynchronisationTime() {
		return lastSynchronisationTime;
	}

	public long getTimeSinceCreation() {
		return System.currentTimeMillis() - ctime;
	}

	public void synchroniseNow()
		throws NamingException
	{
		synchroniseNow(false);
	}
	
	/** Synchronises the source and target data under the synchroniser lock.
	 *
	 * If the synchronisation reports an array configuration problem, the
	 * lock is released and, unless stopped while waiting, the configuration
	 * is fixed under the global lock and the problem is then rethrown.
	 */

	public void synchroniseNow(boolean forceSync)
		throws NamingException
	{
		// Wait for any current holder of the config namespace lock
		synchronized(ConfigContext.configNamespaceLock())
		{
		}
	
	// ENS synchronisers use their own lock, all others share the global one

	ReentrantReadWriteLock lock = ENSAtomicSynchroniser.class.isInstance(this) ?
		(((ENSAtomicSynchroniser)this).getEnsLock()) : SYNC_LOCK;
	// The current read hold count is passed so a thread already holding the read lock can take the
	// write lock through these helpers.
	int rhc = lock.getReadHoldCount();
	ReentrantReadWriteLock.WriteLock wlock = RRWL16Methods.getWriteLock(lock, rhc);
	ArrayConfigurationException ce = null;
	wlock.lock();
	
	try {
		if (stopped)
			return;
		synchronise(forceSync);
		// Set only when synchronise returns without throwing.
		lastSynchronisationTime = System.currentTimeMillis();
	} catch (ArrayConfigurationException ex) {
		ce = ex;
	}
	finally
	{
		RRWL16Methods.freeWriteLock(lock, rhc);
	}

	try
	{
		if (ce != null)
		{
			// Wait a while before fixing the configuration
			int retries = 10;
			// Waits about 11 seconds, checking stopped every second.
			do
			{
				Thread.sleep(1000);
				if (stopped)
					return;
			}
			while (retries-- > 0);
		}
	}
	catch (InterruptedException ex)
	{
		// an interruption ends the wait early
	}
	if (ce != null)
	{
		if (stopped)
			return;
			
		// The fix always takes the global lock, even for ENS synchronisers that used their own
		// lock.
		rhc = SYNC_LOCK.getReadHoldCount();
		wlock = RRWL16Methods.getWriteLock(SYNC_LOCK, rhc);
		wlock.lock();
		
		try
		{
			if (!stopped)
			{
				try
				{
					ce.fixConfig(ServerPolicy.getServerPolicy().getInitialTFNContext());
				} catch (Exception ex) {
					ReplicationLogPolicy.POLICY.slaveRemovalFailed(ce.getSlave(), ex);
				}
			}
		}
		finally
		{
			RRWL16Methods.freeWriteLock(SYNC_LOCK, rhc);
			// The configuration problem is always passed on once the lock is released
			throw ce;
		}
	}
	}

	public static ReentrantReadWriteLock.ReadLock getLock()
	{
		return SYNC_LOCK.readLock();
	}

	/** This method is the "guts" of synchronisation.  It is called with
	 * the synchroniser write lock held.
	 */
	 
	protected abstract void synchronise(boolean forceSync) throws NamingException;
}
