/*
 * Holds reconnection timing: a negotiation timeout, whether to try immediately, and a retry delay
 * that doubles on each request until reset.
 */
package com.jalnotor.tta.common.connection.raw;

public class ReconnectionPolicy implements IReconnectionPolicy {
	protected int negotiateTimeout = 5 * 60 * 1000;
	protected int initialDelay = 2000;
	protected int currentDelay = initialDelay;
	protected boolean immediateAttempt = true;
	
	public ReconnectionPolicy() {
		
	}
	
	public void setInitialDelay(int initialDelay) {
		this.initialDelay = initialDelay;
		currentDelay = initialDelay;
	}
	
	public void setNegotiateTimeout(int negotiateTimeout) {
		this.negotiateTimeout = negotiateTimeout;
	}
	
	public void setImmediateAttempt(boolean immediateAttempt) {
		this.immediateAttempt = immediateAttempt;
	}
	
	public void initializeDelay() {
		currentDelay = initialDelay;
	}
	
	/**
	 * From the default 2000 ms, calls return 2000, 4000, 8000 and so on; initializeDelay or
	 * setInitialDelay restarts the sequence.
	 */
	public int getNextDelay() {
		int nextDelay = currentDelay;
		currentDelay = currentDelay * 2;
		return nextDelay;
	}
	
	public int getNegotiateTimeout() {
		return negotiateTimeout;
	}
	
	public boolean getImmediateAttempt() {
		return immediateAttempt;
	}
}
