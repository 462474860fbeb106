package com.jalnotor.tta.server.sessions;

/**
 * Tracks an elapsed duration in milliseconds that can be paused and resumed.
 */
public interface Bill {

    /**
     * True between start and stop.
     */
    public boolean isStarted();

    /**
     * True between suspend and the next resume, start or stop.
     */
    public boolean isSuspended();

    /**
     * Start a billing period.
     * @param now the start time, in milliseconds since the Epoch
     */
    public void start(long now);
    /**
     * Stop a billing period.
     * @param now the end time, in milliseconds since the Epoch
     */
    public void stop(long now);
    /**
     * Suspend a billing period.
     * @param now the suspend time, in milliseconds since the Epoch
     */
    public void suspend(long now);
    /**
     * Resume a billing period.
     * @param now the resume time, in milliseconds since the Epoch
     */
    public void resume(long now);
    /**
     * Reset a billing period.
     * @param now the reset time, in milliseconds since the Epoch
     */
    public void reset(long now);
    /**
     * Calculate the value of the bill.
     * @param now the time to value the bill at, in milliseconds since the Epoch
     */
    public long calculate(long now);
}
