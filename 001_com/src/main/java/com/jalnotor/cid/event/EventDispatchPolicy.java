/*
 * Start and stop lifecycle plus a test deciding whether a dispatcher is accepted.
 */
package com.jalnotor.cid.event;

public interface EventDispatchPolicy {

	public void start();

	public boolean accept(EventDispatcher dispatcher);

	public void stop();

}
