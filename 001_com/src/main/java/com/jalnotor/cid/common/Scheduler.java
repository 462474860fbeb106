package com.jalnotor.cid.common;

public class Scheduler implements Runnable
{
	String					name;				// Given name, else a default "Scheduler-<n>" name
	Schedule				schedule;
	Runnable				runnable;
	long					nextRun				= -1;
	long					nextKnownRun		= -1;
	boolean					interrupted;		// Set by interrupt, abort or cancel, cleared after each pass
	boolean					aborted;
	boolean					cancelled;
	
	public Scheduler(Schedule schedule, Runnable runnable)
	{
		this(null, schedule, runnable);
	}
	
	public Scheduler(String name, Schedule schedule, Runnable runnable)
	{
		if (name == null) name = "Scheduler-" + nextNumber();
		this.name = name;
		this.schedule = schedule;
		this.runnable = runnable;
	}
	
	public String getName()
	{
		return (this.name);
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public Schedule getSchedule()
	{
		return (this.schedule);
	}
	
	public void setSchedule(Schedule schedule)
	{
		this.schedule = schedule;
	}
	
	public Runnable getRunnable()
	{
		return (this.runnable);
	}
	
	public void setRunnable(Runnable runnable)
	{
		this.runnable = runnable;
	}
	
	public synchronized long getNextRun()
	{
		// Last scheduled run time, -1 if none has been scheduled yet
		return (nextKnownRun);
	}
	
	public void run()
	{
		nextRun = schedule.nextRun(runnable, nextRun);
		while (nextRun != -1 && !cancelled)
		{
			boolean skipped;
			synchronized (this)
			{
				nextKnownRun = nextRun;
				while (!interrupted)
				{
					long sleep = nextRun - System.currentTimeMillis();
					if (sleep <= 0) {break;}	// Time to run
					try
					{
						this.wait(sleep);
					}
					catch (InterruptedException e)
					{
						interrupted = true;
					}
				}
				skipped = interrupted;
			}
			if (cancelled)
			{
				break;
			}
			if (!skipped)
			{
				runnable.run();
			}
			synchronized (this)
			{
				if (!skipped || aborted)
				{
					// After a completed or aborted run the schedule is passed -1, after an interrupt the missed run time
					nextRun = -1;
				}
				aborted = false;
				interrupted = false;
			}
			nextRun = schedule.nextRun(runnable, nextRun);
		}
	}
	
	public synchronized void interrupt()
	{
		interrupted = true;
		aborted = false;
		this.notifyAll();
	}
	
	public synchronized void abort()
	{
		interrupted = true;
		aborted = true;
		this.notifyAll();
	}
	
	public synchronized void cancel()
	{
		cancelled = true;
		interrupted = true;
		this.notifyAll();
	}

	private static int nextNumber = 1;
	private synchronized static int nextNumber()
	{
	    // Pick a number for the next default name
	    return (nextNumber++);
	}

}
