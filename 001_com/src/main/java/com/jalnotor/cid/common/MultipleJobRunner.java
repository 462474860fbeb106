package com.jalnotor.cid.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class is used to provide timeout support for many different
 * TimeoutableOperation objects.  Jobs are run by a single scheduler,
 * ordered by their time.  Only one job per thread is kept.
 */
public class MultipleJobRunner
{
    /**
     * Pending jobs are ordered earliest first. alarmedThreads holds the thread of each pending job
     * and enforces one job per thread.
     */
    private TreeSet<Job> timeouts;
    private boolean hangaround, stopped;
    private Scheduler scheduler;
    private ArrayList<Thread> alarmedThreads;

    /* The flag for "hangaround" will force the thread to always be
     * around even if the job stack is empty.
     */

    /**
     * Construct a new instance of the <code>MultipleJobRunner</code>.
     * This sets the internal hangaround flag to the specified value.
     */
    public MultipleJobRunner(boolean hangaround)
    {
        this.hangaround = hangaround;

        // The scheduler takes its next run time from MultipleSchedule and runs
        // MultipleJobRunnable.
        scheduler = new Scheduler(
            new MultipleSchedule(),
            new MultipleJobRunnable()
            );

        timeouts = new TreeSet<Job>();
        alarmedThreads = new ArrayList<Thread>();
    }

    /**
     * Construct a new instance of the <code>MultipleJobRunner</code>.
     * Sets the hangaround state to false.
     */
    public MultipleJobRunner()
    {
        this(false);
    }

    /**
     * Retrieve the scheduler for this instance.
     */
    public Scheduler getScheduler()
    {
        return scheduler;
    }

    /**
     * Add a job.  Only one job per thread is allowed.  If a job already 
     * exists with the same thread, then the
     * <code>addJob</code> call
     * will be ignored and false will be be returned.
     * <p>
     * @param time     The time at which the job is run.
     * @param th       The thread which will be used to key this job.
     * @param c        The completeable associated with the job.
     * @param r        A non-<code>null</code> runnable method which should
     *                 be the Runnable for the job.
     * @return true if successful.
     */
    public boolean addJob(
            long time,
            Thread th,
            TimeoutableOperation.Completeable c,
            Runnable r)
    {
        Job job = new Job(time, th, c, r);

        synchronized (this)  {
            // A second job for the same thread is refused, not replaced, and the earlier job stays
            // pending.
            if (alarmedThreads.contains(th))
                return false;

            alarmedThreads.add(th);
            timeouts.add(job);
        }

        // The scheduler is interrupted only after the lock is released, so it sees the new
        // earliest time.
        scheduler.interrupt();
        return true;
    }

    /**
     * Remove a job.
     * <p>
     * @param resp     The Completeable keying the Job to be removed.
     */
    public void removeJob(TimeoutableOperation.Completeable resp)
    {
        Job foundJob = null;
        boolean found = false;

        synchronized (this)  {
            // find the job for this completeable

            Iterator<Job> it = timeouts.iterator();

            // This is a linear scan. Only the first job whose completeable equals resp is removed,
            // and nothing is interrupted if none matches.
            while (it.hasNext() && foundJob == null)  {
                Job job = it.next();

                if (job.getCompleteable().equals(resp))
                    foundJob = job;
            }

            if (foundJob != null)  {
                timeouts.remove(foundJob);
                found = true;

                // Frees the thread so it can add a job again.
                alarmedThreads.remove(foundJob.getThread());
            }

        }

        if (found)
            scheduler.interrupt();
    }

    /**
     * This method will stop the scheduler.  This is what should be called
     * to facilitate a clean shutdown.  Otherwise, the scheduler may continue
     * to sleep waiting for the next job to time out.
     */
    public void stop()
    {
        // Once this is set, nextRun returns -1 whatever jobs remain.
        stopped = true;
        scheduler.interrupt();
    }

	/* ----------------------------------------------------------------------
 	 * Job: an entry for the timeout
 	 * ----------------------------------------------------------------------
 	 */

	private static class Job implements Comparable<Job>
	{
    	long time;
    	Runnable r;
    	Thread t;
    	TimeoutableOperation.Completeable c;

    	public Job(long time, Thread t, TimeoutableOperation.Completeable c, Runnable r)
    	{
			this.time = time;
			this.r = r;
			this.t = t;
			this.c = c;
    	}

    	/**
     	 * @return The time of the Job.
     	 */
    	public long getTime()
    	{
			return time;
    	}

    	/**
		 * @return The runnable associated with the Job.
		 */
    	public Runnable getRunnable()
    	{
			return r;
    	}

    	/**
	     * @return The Thread associated with the Job.
		 */
    	public Thread getThread()
    	{
			return t;
    	}

    	/**
		 * @return The Completeable associated with the Job.
		 */
    	public TimeoutableOperation.Completeable getCompleteable()
    	{
			return c;
    	}

    	/**
    	 * Two jobs are equal when both time and thread match, the same case in which compareTo
    	 * returns 0.
    	 */
    	public boolean equals(Object o)
    	{
			if (o == null || getClass() != o.getClass())
	    		return false;

			Job test = (Job)o;

			return (time == test.getTime() && t.equals(test.getThread()));
    	}

    	/**
    	 * Jobs live only in a TreeSet, which uses compareTo. Putting a Job in a hash-based
    	 * collection throws.
    	 */
    	public int hashCode()
    	{
			throw new UnsupportedOperationException();
    	}

    	// earliest time is first

    	public int compareTo(Job o)
    	{
			// Ordering is by time first. Different threads with the same time are told apart by
			// hash code, so both jobs stay in the set.
			if (time < o.getTime())
	    		return -1;
			else if (time > o.getTime())
	    		return 1;
			else if (t.equals(o.getThread()))
	    		return 0;
    	else  {
			// different threads with the same time are ordered by hash code
			return (t.hashCode() < o.getThread().hashCode()) ? -1 : 1;          
    	}
	}
    }

    /* ----------------------------------------------------------------------
     * Schedule
     * ----------------------------------------------------------------------
     */

    private class MultipleSchedule implements Schedule
    {
		/**
		 * Returns the earliest job time. It returns -1 when stopped or when empty without
		 * hangaround, and Long.MAX_VALUE when empty with hangaround so the scheduler stays around.
		 */
		public long nextRun(Runnable r, long time)
		{
			if (stopped)
	    		return -1;

			synchronized(MultipleJobRunner.this)  {
	
	    		if (timeouts.size() > 0)  {
					Job job = timeouts.first();
					return job.getTime();
	    		}
	    		else if (hangaround)
					return Long.MAX_VALUE;
	    		else
					return -1;
			}
		}

		public void reset() {}
    }

    /* ----------------------------------------------------------------------
     * Runnable
     * ----------------------------------------------------------------------
     */

    private class MultipleJobRunnable implements Runnable
    {
		/**
		 * Takes the first job whatever its time, removing both it and its thread entry under the
		 * lock. The job's own code may therefore add a new job for the same thread.
		 */
		public void run()
		{
			Job job = null;

			synchronized (MultipleJobRunner.this)  {
	
	    		if (timeouts.size() > 0)  {

					job = timeouts.first();

					timeouts.remove(job);
					alarmedThreads.remove(job.getThread());
	    		}
			}

			/* the job is run outside of the lock.
			 */

			if (job != null)
	    		job.getRunnable().run();
    	}
    }
}
