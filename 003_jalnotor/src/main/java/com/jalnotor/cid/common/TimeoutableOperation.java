package com.jalnotor.cid.common;

/**
 * The TimeoutableOperation class provides a mechanism for automatic
 * timeouts of long running procedures.  There are two
 * ways to use this class:
 * <ol>
 *   <li>Define a procedure and call executeProcedure.  This calls the
 *       procedure and allows the procedure specified length of time to
 *       complete.
 *   <li>Call initiateSimpleTimeout() to specify the amount of time in
 *       milliseconds you wish to allow before timing out.  Once this
 *       method is called, the operation will be interrupted if it
 *       runs too long
 * </ol>
 */
public class TimeoutableOperation {

    private MultipleJobRunner jobrunner;
    private long defaultTimeout;
    private Thread thread;
    
    // Shared instance, created lazily
    private static volatile TimeoutableOperation globalOp = null;
    
    // Get the global timeoutable instance
    public static TimeoutableOperation getGlobalTimeoutableOperation() {
        // The volatile field makes the double-checked creation publish a started instance. The
        // instance and its thread are created only once.
        if (globalOp == null) {
            synchronized (TimeoutableOperation.class) {
                if (globalOp == null) {
                    globalOp = new TimeoutableOperation();
                    // Start the timeout operation running
                    globalOp.start();
                }
            }
        }
        return globalOp;
    }

    // Initiate a timeout function
    public static SimpleCompleteable initiateSimpleTimeout(long duration) {
        SimpleCompleteable complete = new SimpleCompleteable();
        if (TimeoutableOperation
                   .getGlobalTimeoutableOperation()
                   .initiateTimeout(complete, duration))
        {
            return complete;
        }
        return null;   
    }

    /**
     * creates a timeoutable operation object with the default
     * timeout set for 20 seconds
     */
    public TimeoutableOperation() {
        this(20000L);
    }

    /**
     * creates a timeoutable operation object with the default
     * timeout set for the input long value (in milliseconds)
     */
    public TimeoutableOperation(long defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
        jobrunner = new MultipleJobRunner(true);
    }

    /**
     * @return the scheduler oject used by this object
     */
    public Scheduler getScheduler() {
        return jobrunner.getScheduler();
    }

    /**
     * executes the input procedure within using the default
     * timeout value for this object.
     */
    public Object executeProcedure(Procedure p) throws Exception {
        return executeProcedure(p, defaultTimeout);
    }
    
    /**
     * executes the input procedure within using the input timeout value.
     */
    public Object executeProcedure(Procedure p, long timeout) throws Exception {
        // The timer is armed before execute. The finally marks completion so a later expiry does
        // nothing. The interrupt only sets the thread's flag, so p must react to interruption to
        // actually stop.
        SimpleCompleteable complete = new SimpleCompleteable();
        initiateTimeout(complete, timeout);
        try {
            return p.execute();
        } finally {
            complete.setComplete(true);
        }
    }

    private boolean initiateTimeout(Completeable c, long timeout) {
        final Thread workingThread = Thread.currentThread();
        final Completeable complete = c;
        // An absolute deadline in ms: timeout 20000 fires 20 s from now.
        long jobTime = System.currentTimeMillis() + timeout;
        return jobrunner.addJob(jobTime, workingThread, complete,
            new Runnable() {
                public void run() {
                    // if the complete shows not complete, interrupt the working
                    // thread.
                    synchronized (complete) {
                        if (!complete.isComplete()) {
                            // Interrupts the thread that armed the timeout, not the timeout thread.
                            workingThread.interrupt();
                        }
                    }
                }
            }
        );
    }

    // Removes a pending timeout
    public void removeTimeout(SimpleCompleteable c) {
        jobrunner.removeJob(c);
    }

    /**
     * starts the thread running to perform timeout seeking
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread (getScheduler(), "Timeout thread");
            // A daemon thread, so pending timeouts don't keep the JVM alive.
            thread.setDaemon(true);
        }
        // Starting the same thread a second time throws IllegalThreadStateException.
        thread.start();
    }

    /**
     * permanently shutsdown the thread running to perform timeout seeking
     */
    public void stop() {
        jobrunner.stop();
    }

    /** 
     * An interface that must be implemented for timeoutable operations.
     */
    public static interface Completeable {
        public boolean isComplete();
    }

    /**
     * basic (default) implementation for completable operations.
     */
    public static class SimpleCompleteable implements Completeable {
        private volatile boolean complete;
        public boolean isComplete() {
            return complete;
        }
        public synchronized void setComplete(boolean complete) {
            this.complete = complete;
        }
    }

}
