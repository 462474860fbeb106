package com.jalnotor.cid.common;

/** implements a capability to provide timeouts for operations that do not
    support timeouts natively.  This implementation calls the Thread.interrupt
    method on the thread performing the operation once the timeout expires.
*/
public class TimeoutableOperation {
    private MultipleJobRunner jobrunner;
    private long defaultTimeout;
    private Thread thread;
    
    /**
     * Volatile so that the double-checked creation below publishes a fully started instance.
     */
    private static volatile TimeoutableOperation globalOp = null;
    
    public static TimeoutableOperation getGlobalTimeoutableOperation() {
        if (globalOp == null) {
            synchronized (TimeoutableOperation.class) {
                if (globalOp == null) {
                    globalOp = new TimeoutableOperation();
                    globalOp.start();
                }
            }
        }
        return globalOp;
    }
    
    /**
     * used by clients to initiate a timeout service for completable operations.
     * returns null if no timeout could be initiated.
     */
    public static SimpleCompleteable initiateSimpleTimeout(long timeout) {
    	SimpleCompleteable completeable = new SimpleCompleteable();
    	if (getGlobalTimeoutableOperation().initiateTimeout(completeable,timeout)) {
    		return completeable;
    	} else {
    		// no timeout initiated
    		return null;
    	}    	
    }
    
    public TimeoutableOperation() {
        this(20000); //20 seconds
    }
    
    public TimeoutableOperation(long defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
        this.jobrunner = new MultipleJobRunner(true);
    }
    
    public Scheduler getScheduler() {
        return jobrunner.getScheduler();
    }
    
    public Object executeProcedure(Procedure proc) throws Exception {
        return executeProcedure(proc,defaultTimeout);
    }
    
    public Object executeProcedure(Procedure proc, long timeout) throws Exception {
        SimpleCompleteable completeable = new SimpleCompleteable();
        // The result of initiateTimeout is ignored; if no job was added the procedure simply runs
        // without a timeout.
        initiateTimeout(completeable,timeout);
        try {
            // interrupted if the timeout expires before completion
            return proc.execute();
        } finally {
        	// execution of task complete, timeout no longer interrupts
            completeable.setComplete(true);
        }
    }
    
    private boolean initiateTimeout(final Completeable completeable, long timeout) {
        // closure record the thread which this timeout applies to
        final Thread workingThread = Thread.currentThread();
        // The timeout is relative in ms and is converted to an absolute wall-clock deadline for
        // the job runner.
        long absoluteTimeout = System.currentTimeMillis()+timeout;
        return jobrunner.addJob(absoluteTimeout,workingThread,completeable, 
            new Runnable() {
                public void run() {
                    synchronized (completeable) {
                        if (!completeable.isComplete()) {
                            // Interrupts the thread that called initiateTimeout. A setComplete
                            // waits for this block, so work after completion gets no interrupt.
                            workingThread.interrupt();
                        }
                    }
                }
            });
    }
    
    public void removeTimeout(SimpleCompleteable completeable) {
        jobrunner.removeJob(completeable);
    }
    
    /**
     * A second call on an already started instance makes Thread.start() throw
     * IllegalThreadStateException.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(getScheduler(),"Timeout thread");
            thread.setDaemon(true);
        }
        thread.start();
    }
    
    public void stop() {
        jobrunner.stop();
    }
    
    public static interface Completeable {
        boolean isComplete();
    }
    
    public static class SimpleCompleteable implements Completeable {
        /**
         * Volatile because the timeout thread reads it.
         */
        private volatile boolean complete;
        
        public boolean isComplete() {
            return this.complete;
        }
        
        public synchronized void setComplete(boolean complete) {
            this.complete = complete;
        }
    }
}
