/*
 * Runs timed-out work through an event queue instead of on the timer thread. Each Runnable is
 * wrapped in a WorkQueuer before the superclass stores it. When the superclass runs that wrapper
 * on expiry, the wrapper pushes a dispatcher onto the queue, and the dispatcher calls the original
 * work. The add, remove and run methods unwrap the result, so callers get back their own Runnable,
 * or null.
 */
package com.jalnotor.cid.event;

import java.util.EventObject;

@SuppressWarnings("unused")
public class ManagedPendingWork extends SimplePendingWork {
	EventDispatcherQueue queue;

	public ManagedPendingWork(EventDispatcherQueue queue) {
		this.queue = queue; 
	}
	
	public synchronized Runnable addWork(Object key, Runnable work, long timeout) {
		WorkQueuer q = (WorkQueuer)super.addWork(key,new WorkQueuer(work),timeout);
		return q == null ? null : q.getWork();
	}
	
	public synchronized Runnable removeWork(Object key) {
		WorkQueuer q = (WorkQueuer)super.removeWork(key);
		return q == null ? null : q.getWork();
	}
	
	public Runnable runWork(Object key) {
		WorkQueuer q = (WorkQueuer)super.runWork(key);
		return q == null ? null : q.getWork();
	}
	
	class WorkQueuer implements Runnable {
		Runnable work;
		public WorkQueuer(Runnable work) {
			this.work = work;
		}
		public Runnable getWork() {
			return work;
		}
		public void run() {
			EventObject evt = new EventObject(work);
			AbstractEventDispatcher disp = null;
			// Work that is also a GuardedEventListener gets a GuardedEventDispatcher built with
			// it; any other work gets a plain AbstractEventDispatcher.
			if(work instanceof GuardedEventListener) {
				GuardedEventListener gl = (GuardedEventListener)work;
				disp = new GuardedEventDispatcher(evt,gl) {
					public void dispatch() {
						WorkQueuer.this.work.run();
					}
				};
			}
			else {
				disp = new AbstractEventDispatcher(evt) {
					public void dispatch() {
						WorkQueuer.this.work.run();
					}
				};
			}
			queue.push(disp);
		}
	}
	
}
