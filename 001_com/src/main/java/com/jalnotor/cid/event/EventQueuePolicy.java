package com.jalnotor.cid.event;

public interface EventQueuePolicy {

	/**
	 * Return true if the parameter size exceeds the system's
	 * inherent upper bound for event queue's.
	 *
	 * @param size size of the event queue
	 * @return true if event queue is near capacity
	 */
	public boolean shouldAlert(int size);

	/**
	 * @return maximum time allowed before an event is dispatched
	 */
	public int getTimeOut();

}
