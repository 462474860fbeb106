package com.jalnotor.tta.server.server;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Iterator;

/**
 * Helper class that manages the watching process of active ReaderTasks.  This is
 * here so we can relegate this to another thread.
 */
class WatcherTask
extends Task
{
	private boolean shouldRun = true;
	private ITaskSet taskSet;
	
	public WatcherTask(ITaskCreator creator)
	{
		super(creator);
	} // WatcherTask()
	
	public void stop(int type)
	{
		synchronized(this)
		{
			shouldRun = false;
			notify();
		} // sync
	} // stop()
	
	protected void runTask()
	{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
		
		// I need some mutex here too.
		while (shouldRun == true)
		{			
			if (taskSet == null)
			{
				synchronized(this)
				{
					// Sleeps until watchTasks supplies a set or stop wakes it.
					if (taskSet == null && shouldRun)
					{
						try { wait(); } catch (InterruptedException e) { /* noop */ }
					}
				} // sync (obviously)
				
				continue;
			}
		
			// Audit a snapshot so the watched set can keep changing.
			ITaskSet set;
			synchronized(taskSet)
			{
				// Audits a copy taken under the set's lock so adding and removing readers is not
				// blocked during the audit.
				set = (ITaskSet) taskSet.clone();
			} // sync

			ReaderTask rt = null;

			for (Iterator it = set.iterator();it.hasNext();)
			{
				// Every entry in the watched set must be a ReaderTask.
				rt = (ReaderTask)it.next();
				rt.auditTask();
			} // for

			// After stop, the loop can still sleep for up to one audit interval before it ends.
			try { Thread.sleep( ServerPolicy.getServerPolicy().getAuditInterval() ); }
			catch (InterruptedException e) { /* noop */ }
		} // while

		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	} // runTask()
		
	// This thread of control must be allowed / able to be signals aware
	// in order for the mechanism/solution to work
	void watchTasks(ITaskSet tasks)
	{
		synchronized(this)
		{
			// Only the first set is used; later calls are ignored.
			if (taskSet != null) return;
			taskSet = tasks;
			notify();
		} // sync
	} // watchTasks()
	
} // WatcherTask
