/*
 * Abstract base for services whose run() work is driven by a Scheduler on its own thread.
 * setSchedule must be called before start, which otherwise throws IllegalStateException. The given
 * Schedule is wrapped so that nextRun returns -1 whenever stopped is true. Both shutdown methods
 * only cancel the scheduler.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.directory.DirContext;

public abstract class SchedulerService
    extends BaseService
    implements IService, Runnable
{
    boolean stopped;
    Scheduler scheduler;

    /**
     * This method performs the actual work that needs to be done at the
     * specified times. Descendants must override this method.
     */
    public abstract void run();

    public void setSchedule(final Schedule schedule) {
        Schedule wrappingSchedule = new Schedule() {
            public long nextRun(Runnable runnable, long reference) {
                // stopped is read on every call, so a change to it applies at the next scheduling
                // request.
                return stopped ? -1 : schedule.nextRun(runnable, reference);
            }
            public void reset() {
                schedule.reset();
            }
        };
        // Calling this again replaces the scheduler without cancelling the previous one.
        scheduler = new Scheduler(wrappingSchedule, this);
    }

    public void start(IServerPolicy serverPolicy, DirContext context)
        throws ServiceException
    {
        if (scheduler == null)
            throw new IllegalStateException("No schedule set.");
        Thread thread = new Thread(scheduler, "SchedulerService: " + getName());
        thread.start();
    }

    public void shutdownNow()
        throws ServiceException
    {
        // Does nothing if no schedule was ever set.
        if (scheduler != null)
            scheduler.cancel();
    }

    public void shutdownNicely()
        throws ServiceException
    {
        if (scheduler != null)
            scheduler.cancel();
    }
}
