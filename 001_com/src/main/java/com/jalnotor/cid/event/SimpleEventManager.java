package com.jalnotor.cid.event;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Simple event manager pushes every event to every
 * EventListener on the managed event queue
 * 
 * @see SimpleAdaptable
 */
public abstract class SimpleEventManager extends EventManager {


	public SimpleEventManager(String guid) {
		this(guid,null); 
	}
	public SimpleEventManager(String guid, ThreadGroup parent) {
		super(guid, parent);
	}


	/**
	 * Add a simple event listener with no type or event out filter.
	 * 
	 * @param listener the listener called when the event happens
	 */
	public void addEventListener(EventListener listener) {
		super.addEventListener(new ListenerInfo(listener));
	}
	/**
	 * Remove a simple event listener.
	 * 
	 * @param listener 
	 */
	public void removeEventListener(EventListener listener) {
		super.removeEventListener(new ListenerInfo(listener));
	}

	/**
	 * We are linked to a queue and we want to dispatch events to a listener. Dont
	 * block this thread that is unrelated to the queue please !!!
	 * 
	 * @param event
	 */
	protected abstract void dispatch(EventObject event, EventListener listener);

	protected EventAdaptor getEventAdaptor(ListenerInfo listenerInfo) {
		// Every listener shares one adaptor under the key "*"; the unsynchronized read is a fast
		// path for when it already exists.
		EventAdaptor adaptor = getTable().get("*");
		if(adaptor != null) {
			return adaptor;
		}
		synchronized (getTable()) {
			// Rechecked under the table lock so two concurrent callers cannot each create a
			// separate adaptor.
			adaptor = getTable().get("*");
			if(adaptor == null) {
				adaptor = new SimpleEventAdaptor();
			}
			getTable().put("*",adaptor);
		}
		return adaptor;
	}

	class SimpleEventAdaptor implements EventAdaptor {
		private final List<EventListener> listeners = new ArrayList<EventListener>();
		private volatile EventListener[] listenerCopy;
		/**
		 * Starts dirty so the first fireEvent builds the snapshot array.
		 */
		private volatile boolean dirty = true;
		
		/**
		 * If there are no listeners then this adaptor can transparently be removed
		 */
		public boolean isEmpty() {
			return listeners.isEmpty();
		}
		/**
		 * Anonymous adaptor - not part of lifetime of listener
		 */
		public boolean isPermanent() {
			return false;
		}
		public boolean isInterested(EventObject event) {
			return true;
		}
		
		public EventAdaptor addEventListener(ListenerInfo listenerInfo) {
			// A null listener is accepted silently and not stored.
			if(listenerInfo.listener == null) return this;
			synchronized (listeners) {
				if(listeners.contains(listenerInfo.listener) == false) {
					listeners.add(listenerInfo.listener);
					dirty = true;
				}
			}
			return this;
		}

		public void removeEventListener(ListenerInfo listenerInfo) {
			synchronized (listeners) {
				if(listeners.contains(listenerInfo.listener)) {
					listeners.remove(listenerInfo.listener);
					dirty = true;
				}
			}
		}

		public boolean containsEventListener(ListenerInfo listenerInfo) {
			return listeners.contains(listenerInfo.listener);
		}

		public void fireEvent(EventObject event) {
			// The listener array is rebuilt only after a change, so firing does not copy the list
			// each time.
			if(dirty) {
				synchronized(listeners) {
					listenerCopy = listeners.toArray(new EventListener[0]);
					dirty = false;
				}
			}
			// A local copy keeps one consistent array for this loop even if another thread
			// rebuilds the snapshot.
			EventListener[] listenerCopy = this.listenerCopy;
			for(int i = 0, length = listenerCopy.length; i < length; i++) {
				final EventListener listener = listenerCopy[i];
				try {
					// One dispatcher is pushed per listener, so each listener runs as its own
					// unguarded event on the queue.
					getManagedEventQueue().push(
						new AbstractEventDispatcher(event) {
							public void dispatch() {
								SimpleEventManager.this.dispatch(this.getEvent(),listener);
							}
						}
					);
				}
				catch(NoSuchElementException nee) {
					// A NoSuchElementException from push stops delivery to the remaining listeners
					// for this event.
					break;
				}
			}			
		}
	}
}
