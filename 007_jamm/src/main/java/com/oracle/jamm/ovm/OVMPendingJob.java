/*
 * Follows one manager job by its id and adapts it to Future. get() schedules run() on the service
 * scheduler, once a second, and waits on a latch. When run() sees the job done, it stores the job
 * JSON, hands each queued onComplete consumer to the scheduler, and only then releases the latch,
 * so a waiter always finds the result set. Polling happens only while some caller is blocked in
 * get.
 */
package com.oracle.jamm.ovm;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;
import javax.ws.rs.core.MediaType;

/**
 * Represents a pending job to do something on an OVM Object
 */
public class OVMPendingJob implements Future<JsonObject>, Runnable {
    public static final Logger LOG = Logger.getLogger(OVMPendingJob.class.getName());

    private final String jobId;
    private final OVMMachineService ovm;
    /**
     * Count of one: it is released the first time run() observes the job done, which wakes every
     * thread waiting in get.
     */
    private final CountDownLatch waitLatch = new CountDownLatch(1);
    /**
     * Stays null until completion; both get methods read null as the signal to start polling.
     */
    private final AtomicReference<JsonObject> result = new AtomicReference<>();

    /**
     * A concurrent queue because consumers are added from caller threads while run() drains it on
     * scheduler threads.
     */
    private final Queue<Consumer<JsonObject>> onComplete = new ConcurrentLinkedQueue<>();

    public OVMPendingJob(JsonObject ovmJob, OVMMachineService service) {
        // The job id is the "value" string nested under the job's "id" object.
        jobId = ovmJob.getJsonObject("id").getString("value");
        ovm = service;
    }


    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Deletes the job on the manager
        ovm.client().target().path(OVMUtils.Types.Job.path(jobId)).request(MediaType.APPLICATION_JSON).delete();
        return true;
    }

    @Override
    public boolean isCancelled() {
        // Reported the same as done
        return isDone();
    }

    @Override
    public boolean isDone() {
        try {
            JsonObject job = ovm.client().getObject(OVMUtils.Types.Job.path(jobId));
            // Every call makes a fresh REST request; an IOException is logged and reported as not
            // done.
            return job.getBoolean("done");
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed to check job is cancelled {0} : {1}", new Object[]{jobId, ioe});
            return false;
        }
    }

    @Override
    public JsonObject get() throws InterruptedException, ExecutionException {
        if (result.get() == null) {
            // Schedule a check
            ScheduledFuture poller = ovm.scheduler().scheduleWithFixedDelay(this, 0, 1, TimeUnit.SECONDS);
            try {
                waitLatch.await();
            } finally {
                poller.cancel(true);
            }
        }
        return result.get();
    }

    @Override
    public JsonObject get(long timeout, TimeUnit unit)  {
        // Schedule a check
        if (result.get() == null) {
            ScheduledFuture poller = ovm.scheduler().scheduleWithFixedDelay(this, 0, 1, TimeUnit.SECONDS);
            try {
                // The await's boolean result is ignored, so on timeout this returns null rather
                // than throwing.
                waitLatch.await(timeout, unit);
            } catch (InterruptedException ie) {
                LOG.log(Level.FINEST, "Interrupted while waiting for job {0} completion", jobId);
            } finally {
                poller.cancel(true);
            }

        }
        return result.get();
    }

    @Override
    public void run() {
        // Check the job
        try {
            JsonObject job = ovm.client().getObject(OVMUtils.Types.Job.path(jobId));
            // A job that is not done changes nothing; the next scheduled run checks again.
            if (job.getBoolean("done") == false) {
                LOG.log(Level.FINEST, "Job {0} is not done.", job);
            } else {
                // Set the results
                result.set(job);

                // Run the completion methods
                Consumer<JsonObject> next;
                while ((next = onComplete.poll()) != null) {
                    final Consumer<JsonObject> r = next;
                    // poll() removes each consumer, so each runs at most once, as its own task on
                    // the scheduler rather than on the polling thread.
                    ovm.scheduler().execute(() -> r.accept(job));
                }

                // Finally release the countdown latch
                waitLatch.countDown();
            }
        } catch (IOException ioe) {
            // The latch is not released on an IOException, so the next scheduled run retries the
            // check.
            LOG.log(Level.WARNING, "Failed to check job {0} status : {1}", new Object[]{jobId, ioe});
        }
    }

    /**
     * When the job completes, call the given consumer function.  The consumer is called from the
     * scheduling thread-pool so avoid running long tasks
     * @param onComplete Function to call when complete.
     * @return This job, for chaining.
     */
    public OVMPendingJob onComplete(Consumer<JsonObject> onComplete) {
        this.onComplete.add(onComplete);
        return this;
    }
}
