/*
 * Declares the operations of an event adaptor that keeps CSHEventListener registrations keyed by
 * event type: finding, counting, listing and removing listeners, registering new ones, and
 * removing view listeners by type and id.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.event.ListenerInfo;

import java.util.EventListener;
import java.util.List;
import java.util.Map;

public abstract interface ICSHEventAdaptor
{

	public abstract void removeAllListeners(String eventType);

	public abstract boolean findEvent(String eventType);

	public abstract int getEventNumber();

	public abstract Map<String, List<CSHEventListener>> listEvents();

	public abstract boolean isRegistered(EventListener listener);

	public abstract boolean isEmpty();

	public abstract void removeEventListener(ListenerInfo info) throws IllegalArgumentException;

	public abstract void handleEventRegistration(CSHEventListener listener);

	public abstract void removeAllViewListeners(String eventType, String id, boolean all);

}
