package com.jalnotor.tta.server.sessions;

/**
 * Elapsed time is valueToLastSuspension plus, while running, now minus resumeTime.
 */
class BillImpl implements Bill {
    
    boolean isStarted;
    boolean isSuspended;

    /**
     * Instant counting last began; meaningful only while started and not suspended.
     */
    long resumeTime;
    
    /**
     * Time banked up to the last suspend or stop.
     */
    long valueToLastSuspension;
    
    public boolean isStarted() {
        return isStarted;
    }
    
    public boolean isSuspended() {
        return isSuspended;
    }

    /**
     * @see com.jalnotor.tta.server.sessions.Bill#start(long)
     * 
     * @param now the time when the bill is started
     */
    public void start(long now) {
        // Start does not clear valueToLastSuspension, so a stopped bill restarted keeps its
        // earlier total and adds to it.
        if (isStarted()) {
            throw new IllegalStateException("Already started");
        }
        this.resumeTime = now;
        this.isStarted = true;
        this.isSuspended = false;
    }
    /**
     * @see com.jalnotor.tta.server.sessions.Bill#stop(long)
     * 
     * @param now the time when the bill is stopped
     */
    public void stop(long now) {
        if (!isStarted()) {
            throw new IllegalStateException("Not yet started");
        }
        
        // Banks the running total before clearing the flags, since calculate reads them.
        valueToLastSuspension = calculate(now);
        resumeTime = now;
        
        this.isStarted = false;
        this.isSuspended = false;
    }
    /**
     * @see com.jalnotor.tta.server.sessions.Bill#suspend(long)
     * 
     * @param now the time when the bill is suspended
     */
    public void suspend(long now) {
        if (isSuspended()) {
            throw new IllegalStateException("Already suspended");
        }
        if (!isStarted()) {
            throw new IllegalStateException("Not yet started");
        }
        
        // Suspend banks time: resumeTime 1000, now 4000, banked 500 gives 3500.
        valueToLastSuspension = calculate(now);
        resumeTime = now;
        
        this.isSuspended = true;
    }
    /**
     * @see com.jalnotor.tta.server.sessions.Bill#resume(long)
     * 
     * @param now the time when the bill is resumed
     */
    public void resume(long now) {
        if (!isSuspended()) {
            throw new IllegalStateException("Not suspended");
        }
        
        // Resume only resets the reference point; banked time was already saved by suspend.
        resumeTime = now;
        
        this.isSuspended = false;
    }
    /**
     * @see com.jalnotor.tta.server.sessions.Bill#reset(long)
     * 
     * @param now the time when the bill is reset
     */
    public void reset(long now) {
        // Leaves the started and suspended flags as they are; only the total is zeroed.
        resumeTime = now;
        valueToLastSuspension = 0;
    }
    /**
     * @see com.jalnotor.tta.server.sessions.Bill#calculate(long)
     * 
     * @param now the time when the bill is calculated
     */
    public long calculate(long now) {
        // While suspended or stopped the banked value is returned unchanged.
        return isSuspended() || (!isStarted()) ? valueToLastSuspension : now - resumeTime + valueToLastSuspension;
    }
}
