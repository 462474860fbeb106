/*
 * Tracks launches that are still running and logs the stack of any launch thread that runs past a
 * time limit, so a stuck launch can be found. launchStarted and launchEnded add and remove entries
 * in two maps, keyed by referring URL plus session name. run reads those maps once a minute on the
 * scheduler's single thread, after start has scheduled it. Tracking and scheduling happen only
 * while the logger accepts FINEST, so with that level off the maps stay empty and start schedules
 * nothing.
 */
package com.jalnotor.tta.server.launch;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class can be used to trace what launches are still in progress
 * and what stage in the process of performing the launch the server side code
 * may be stuck on.
 * Set the level of 'com.jalnotor.tta.server.launch.LaunchTracer' to FINEST in the logging properties.
 */
public class LaunchTracer implements Runnable
{
    /**
     * Milliseconds: run first fires one minute after start, and then once every minute.
     */
    private static final int POLL_DELAY = 60000;
    /**
     * A launch older than 30 s has its stack logged at each poll. One older than 180 s is dropped
     * with no final log. A launch stuck from just after a poll is logged at about 60 s and 120 s,
     * then removed by a later poll.
     */
    private static final int SESSION_LIMIT = 30000;
    private static final int LOG_LIMIT = 180000;
    private static final Logger LOG = Logger.getLogger(LaunchTracer.class.getName());
    private static final Level TRACER_LEVEL = Level.FINEST;
    private static ConcurrentHashMap<String, Thread> runningLaunches = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> monitor;
    private static LaunchTracer tracer = new LaunchTracer();

    public static void launchStarted(final String referringUrl, final String sessionName)
    {
        LOG.log(TRACER_LEVEL, "Launch started\nUser: {0}\nSession name: {1}", new Object[]{referringUrl, sessionName});

        if (LOG.isLoggable(TRACER_LEVEL))
        {
            // A second launch with the same URL and session name replaces the earlier entry.
            String key = referringUrl + sessionName;
            runningLaunches.put(key, Thread.currentThread());
            startTimes.put(key, System.currentTimeMillis());
        }
    }

    public static void launchEnded(final String referringUrl, final String sessionName)
    {
        LOG.log(TRACER_LEVEL, "Launch ended\nUser: {0}\nSession name: {1}", new Object[]{referringUrl, sessionName});

        // Removal is skipped while FINEST is off, so entries recorded before the level was lowered
        // stay in the maps.
        if (LOG.isLoggable(TRACER_LEVEL))
        {
            String key = referringUrl + sessionName;
            runningLaunches.remove(key);
            startTimes.remove(key);
        }
    }

    /**
     * Local launches are only logged. They are never put in the maps, so run never reports them.
     */
    public static void localLaunchStarted(final String referringUrl, final String sessionName, final String sessionId)
    {
        LOG.log(TRACER_LEVEL, "Local launch started\nSessionId: {0}\nUser: {1}\nSession name: {2}",
            new Object[]{sessionId, referringUrl, sessionName});
    }

    public static void localLaunchEnded(final String referringUrl, final String sessionName, final String sessionId)
    {
        LOG.log(TRACER_LEVEL, "Local launch ended\nSessionId: {0}\nUser: {1}\nSession name: {2}",
            new Object[]{sessionId, referringUrl, sessionName});
    }

    public static void start()
    {
        if (LOG.isLoggable(TRACER_LEVEL))
        {
            monitor = scheduler.scheduleAtFixedRate(tracer, POLL_DELAY, POLL_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    public static void stop()
    {
        if (monitor != null)
        {
            // cancel(true) interrupts run if it is in progress. After shutdown a later start is
            // rejected. If start scheduled nothing, monitor is null and the scheduler is left
            // alive.
            monitor.cancel(true);
            scheduler.shutdown();
        }
    }

    @Override
    public void run()
    {
        final ArrayList<String> completedTasks = new ArrayList<>();

        // Log the stack of launches running longer than SESSION_LIMIT and
        // collect those running longer than LOG_LIMIT for removal.
        final long currentTime = System.currentTimeMillis();
        runningLaunches.keySet().forEach(key ->
        {
            // The start time is stored after the thread, so a key can briefly have no start time.
            // Such a key is skipped until the next poll.
            final Long startTime = startTimes.get(key);
            if (startTime != null)
            {
                final long timeDifference = currentTime - startTime;
                // Example: a launch started at 0 s and polled at 200 s gives 200000 > 180000, so
                // it is collected for removal with no stack dump.
                if (timeDifference > LOG_LIMIT)
                {
                    completedTasks.add(key);
                }
                else
                {
                    if (timeDifference > SESSION_LIMIT)
                    {
                        // The launch may have ended since its key was read, so this lookup can
                        // return null.
                        final Thread thread = runningLaunches.get(key);
                        if (thread != null)
                        {
                            StringBuilder trace = new StringBuilder();
                            StackTraceElement[] runTask = thread.getStackTrace();
                            for (StackTraceElement stackTraceElement : runTask)
                            {
                                trace.append(stackTraceElement.toString());
                                trace.append("\n");
                            }

                            LOG.log(TRACER_LEVEL, "In progress: Key: {0}\nStart time: {1}\n{2}",
                                new Object[] {key, new Date(startTime.longValue()), trace.toString()});
                        }
                    }
                }
            }
        });

        // Clean up so we don't keep logging old launches.
        completedTasks.forEach(key ->
        {
            // A dropped launch is never logged again, and a later launchEnded for it finds nothing
            // to remove.
            runningLaunches.remove(key);
            startTimes.remove(key);
        });
    }
}
