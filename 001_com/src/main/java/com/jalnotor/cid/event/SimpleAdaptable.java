/*
 * Keeps a list of event adaptors with no duplicates and registers a ListenerInfo for itself on
 * each one. Attaching adds both the adaptor and the listener, and detaching removes both.
 * detachAllAdaptors empties the whole list.
 */
package com.jalnotor.cid.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple event ladling triggers a event on same queue
 * 
 * @see SimpleEventManager
 */
public class SimpleAdaptable implements Adaptable {
	private final List<EventAdaptor> adaptors;
	/**
	 * Create an empty Adaptable
	 */
	public SimpleAdaptable() {
		adaptors = new ArrayList<EventAdaptor>();
	}

	/**
	 * Create an empty Adaptable
	 */
	public SimpleAdaptable(int capacity) {
		adaptors = new ArrayList<EventAdaptor>(capacity);
	}

	// Adaptable
	//
	public void attachAdaptor(EventAdaptor adaptor) {
		if(adaptors.contains(adaptor) == false) {
			adaptors.add(adaptor);
			adaptor.addEventListener(new ListenerInfo(this));
		}
	}

	public void detachAdaptor(EventAdaptor adaptor) {
		if(adaptors.contains(adaptor)) {
			adaptors.remove(adaptor);
			adaptor.removeEventListener(new ListenerInfo(this));
		}
	}
	
	public void detachAllAdaptors() {
		for (Iterator<EventAdaptor> e = adaptors.iterator(); e.hasNext();) {
			EventAdaptor adaptor = e.next();
			// Removing through the iterator lets the list shrink inside the loop without a
			// ConcurrentModificationException.
			e.remove();
			adaptor.removeEventListener(new ListenerInfo(this));
		}

	}
}
