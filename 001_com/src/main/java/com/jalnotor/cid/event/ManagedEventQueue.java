package com.jalnotor.cid.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

@SuppressWarnings({ "unused", "unchecked" })
public class ManagedEventQueue implements EventDispatcherQueue {

	private static final int BLOCKED_SIZE = 128;
	private static final int INPUT_SIZE = 2048; 
	private static final int DEFAULT_MAX_WORKERS_QUEUED = 100; 
	
	private static final String WORKER_LABEL = "Event Worker Thread ";
	private static final String MONITOR_LABEL = "Event Alert Monitor Thread";
	private static final String TIMEOUT_LABEL = "Event Timeout Monitor Thread ";
	private static final String GROUP_LABEL = "Event Threads";
	
	public static final String SYSTEM_PROPERTIES_PREFIX = "com.jalnotor.cid.event.";
	private static final int TIMEOUT_CONSTANT = Integer.getInteger(SYSTEM_PROPERTIES_PREFIX+"timeoutConstant",10000); // 10 seconds between timeouts * number of threads
	
	// increasing worker numbers
	private int workerNum;
	// current worker count
	private int workerCount;
	
	// name of the queue
	private String name;
	// monitor this group for uncaught
	private ThreadGroup threadGroup;

	// the incoming input queue for events
	private final ArrayBlockingQueue<EventDispatcher> dispatchQueue = new ArrayBlockingQueue<EventDispatcher>(INPUT_SIZE);
	// blocked events are stored in monitor based queues
	private final Map<Object, Queue> blockedQueues = new HashMap<Object, Queue>();

	// currently running unguarded
	private int unguardedCount;
	// all monitors we are currently guarding
	private final Set<Object> guardedMonitors = new HashSet<Object>();
	// number of pending events for each guarded monitor
	private final Map<Object, Integer> guardedCounts = new HashMap<Object, Integer>();
	// thread that has ownership of blocked monitor queues
	private final Map<Object, Thread> guardedMonitorsRunning = new HashMap<Object, Thread>();

	private EventQueuePolicy policy;
	
	// do we have anything in the dispatch or blocked queue
	private Semaphore notEmpty; 
	private Semaphore alert;
	private PendingWork timeouts;
	
	Thread monitorThread; 
	
	/**
	 * Create a queue with a unique name and a parent for this queue
	 * 
	 * @param name unique queue name
	 * @param parent parent thread group
	 */
	public ManagedEventQueue(String name, ThreadGroup parent) {
		setQueuePolicy(Integer.getInteger(SYSTEM_PROPERTIES_PREFIX+"eventsPerThread",40).intValue());
		notEmpty = new Semaphore(0,true);
		alert = new Semaphore(0,true);
		this.name = name;
		if(parent == null) {
			// don't have a parent
			threadGroup = new ThreadGroup(label(GROUP_LABEL)); 
		}
		else {
			// create a group within the parent group
			threadGroup =  new ThreadGroup(parent,label(GROUP_LABEL)); 
		}
	}

	/**
	 * Internal method to start the threads that make this queue active.
	 */
	synchronized void startThreads() {
		// Only the first push starts threads; later calls return here so there is one timeout
		// thread and one monitor thread per queue.
		if(monitorThread != null) return;
		
		// start the timeout monitoring thread
		SimplePendingWork tw = new SimplePendingWork();
		// Set before any worker exists, because every worker policy start and stop reaches
		// timeouts and would fail on null.
		timeouts = tw;
		Thread thread = new Thread(threadGroup,tw,label(TIMEOUT_LABEL));
		thread.setDaemon(true);
		thread.start();
		
		// create the worker thread for incoming queue monitoring
		Worker worker = new Worker();
		// create monitor thread
		AlertMonitor monitor = new AlertMonitor(worker);

		// now start off the monitoring thread
		monitorThread = new Thread(threadGroup,monitor,label(MONITOR_LABEL));
		monitorThread.setDaemon(true);
		// The monitor must win the CPU when alerted so a new worker is spawned promptly even while
		// all workers are busy.
		monitorThread.setPriority(Thread.MAX_PRIORITY);// higher than all workers
		monitorThread.start();
	}

	// EventDispatcherQueue
	/**
	 * Add a new event to this queue. If this is the first event added, then
	 * this queue is started.
	 * 
	 * @see com.jalnotor.cid.event.EventDispatcherQueue#push(com.jalnotor.cid.event.EventDispatcher)
	 */
	public void push(EventDispatcher eventDispatcher) {
		if(monitorThread == null) {
			startThreads();
		}
		// A non null monitor marks the event as guarded; all events sharing a monitor run
		// serialized and in arrival order.
		Object monitor = eventDispatcher.getMonitor();
		if(monitor != null) {
			incrementGuarded(monitor);
		}
		else {
			incrementUnguarded();
		}
		// stash time of add, only for debugging
		eventDispatcher.setID(System.currentTimeMillis());
		// The input queue holds at most 2048 events; when full, offer returns false, the counters
		// above are lowered again and the rejected event is reported on standard error, not to the
		// thread group, whose handler may log through this same full queue.
		if(!dispatchQueue.offer(eventDispatcher)) {
			if(monitor != null) {
				decrementGuarded(monitor);
			}
			else {
				decrementUnguarded();
			}
			new IllegalStateException(label("Event queue full")).printStackTrace();
			return;
		}
		// One permit per pushed event wakes one worker blocked on notEmpty.
		notEmpty.release();
		// Example with the default 40 events per thread: one worker, no pending alerts, 41
		// runnable counts gives 41 > 1*40, so a new worker is requested.
		if(canAnyOtherThreadsRun() && policy.shouldAlert(numberOfThreadsThatCouldRun())) {
			alert.release();
		}
	}

	private synchronized void decrementUnguarded() {
		unguardedCount--;
	}
	private synchronized void incrementUnguarded() {
		unguardedCount++;
	}
	private synchronized void decrementGuarded(Object monitor) {
		Integer count = guardedCounts.get(monitor);
		if(count == null || count.intValue() <= 1) {
			guardedCounts.remove(monitor);
			guardedMonitors.remove(monitor);
		}
		else {
			guardedCounts.put(monitor,Integer.valueOf(count.intValue()-1));
		}
	}
	private synchronized void incrementGuarded(Object monitor) {
		Integer count = guardedCounts.get(monitor);
		guardedCounts.put(monitor,Integer.valueOf(count == null ? 1 : count.intValue()+1));
		guardedMonitors.add(monitor);
	}

	/**
	 * Used for debugging, return a string representation of the inqueues.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int size = dispatchQueue.size();
		sb.append("Time now is ").append(System.currentTimeMillis());
		sb.append("<br>Event queue size ").append(size).append(" : <ul>");
		Iterator e = dispatchQueue.iterator();
		while(e.hasNext()) {
			sb.append("<li>");
			EventDispatcher ed = (EventDispatcher)e.next();
			sb.append(ed.getID()).append(": ").append(ed.toString());
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Reconcile running threads against number of unguarded
	 * and number of unique guarded threads.
	 * 
	 * @return true if we can have an additional thread
	 */
	private synchronized boolean canAnyOtherThreadsRun() {
		// if there are any unguared ones then we can add another
		if(unguardedCount > 0) return true;
		// if we still have more monitors than we can run in our workers then we can add one
		int guarded = guardedMonitors.size();
		// Pending alert permits count as workers about to exist, so repeated pushes do not over
		// request threads. Example: 2 workers, 1 permit, 4 monitors gives 3 < 4, true.
		return workerCount+alert.availablePermits() < guarded;
	}
	
	private synchronized int numberOfThreadsThatCouldRun() {
		// Guarded monitors count once each, since only one thread at a time can run a given
		// monitor's events.
		return unguardedCount+guardedMonitors.size();
	}
	
	/**
	 * Called only by work to remove items from the dispatch and the
	 * blocked queues. This method is responsible for firing the {EventDispatchers}
	 * in the correct order by monitor. IE this will gate blocked queue processing
	 * based on the state of the unguarded monitors. 
	 * 
	 * @see com.jalnotor.cid.event.EventDispatcherQueue#fireEvents(com.jalnotor.cid.event.EventDispatchPolicy)
	 */
	public void fireEvents(EventDispatchPolicy policy) {
		fireEvents(policy,true);
	}
	
	// useWorkerCount is not read here; both overloads behave the same.
	public void fireEvents(EventDispatchPolicy policy, boolean useWorkerCount) {
		// 1. loop thru the inqueue until no items left
		// 2. then work off any blocked queues
		Object lastMonitor = null;
		EventDispatcher ed;
		while(true) {
			// Unguarded events run straight away on this thread; guarded events go through the per
			// monitor ordering in handleBlocked.
			ed = dispatchQueue.poll();
			if(ed == null) break; // no more incoming events
			Object monitor = ed.getMonitor();
			if(monitor == null) {
				// unguared so we can run it always
				if(policy.accept(ed)) {
					dispatch(policy,null,ed);
				}
			}
			else {
				handleBlocked(policy,monitor,ed);
			}
		}
		
		// Runs only once the input queue is empty, so events still parked in blocked queues are
		// not left stranded.
		drainBlocked(policy);
	}
	
	private void drainBlocked(EventDispatchPolicy policy) {
		// no new incoming events so clean out the blocked queues
		// if there is anything left
		try {
			// The key set is walked without holding blockedQueues; a concurrent put can throw
			// ConcurrentModificationException, which the catch swallows and ends this drain pass.
			Iterator e = blockedQueues.keySet().iterator();
			while(e.hasNext()) {
				Object monitor = e.next();
				handleBlocked(policy,monitor,null);
			}
		}
		catch(Exception error) {}
	}

	/**
	 * Dispatch a single event, synchronized on its monitor if it has one.
	 * 
	 * @param policy the policy to dispatch with
	 * @param monitor the monitor of the event, or null if unguarded
	 * @param ed the event to run
	 */
	private void dispatch(EventDispatchPolicy policy, Object monitor, EventDispatcher ed) {
		try {
			policy.start();
			if(monitor == null) {
				ed.dispatch();
				// Counters fall in the finally block, whether dispatch returns or throws.
			}
			else {
				// The event body runs while holding the monitor's own lock, so it also serializes
				// against other code synchronizing on the same object.
				synchronized(monitor) {
					ed.dispatch();
				}
			}
		}
		catch(Exception e) {
			// something bad on an event - deliver last
			Thread th = Thread.currentThread();
			ThreadGroup tg = th.getThreadGroup();
			// Failures go to the thread group's uncaughtException instead of up the stack, so one
			// bad event does not end the worker loop.
			tg.uncaughtException(th,e);
			// we dont throw this back up to the calling thread 
		}
		finally {
			if(monitor == null) {
				decrementUnguarded();
			}
			else {
				decrementGuarded(monitor);
			}
			// Always paired with start so the worker's timeout entry is removed even when the
			// event throws.
			policy.stop();
		}
	}
	
	/**
	 * Run the blocked queue of a monitor if this thread owns it, then
	 * fire the given event if possible, otherwise queue it as blocked.
	 */
	private void handleBlocked(EventDispatchPolicy policy, Object monitor, EventDispatcher ed) {
		boolean shouldHandle = true;
		boolean processed = false;
		boolean iamOwner = false;
		Object monitor2run = null;

		// first see if we should process any others that might be in the blocked queue
		Queue blocked = blockedQueues.get(monitor);
		// nothing in queue and nothing to add so dont try and to anything
		if(ed == null && (blocked == null || blocked.size() == 0)) return;

		
		// who owns this set of events - ie who is processing them
		synchronized(guardedMonitorsRunning) {
			// Only the first thread to claim a monitor becomes owner; others may not drain its
			// blocked queue, which keeps per monitor ordering.
			Thread thread = guardedMonitorsRunning.get(monitor);
			if(thread == null) {
				thread = Thread.currentThread();
				guardedMonitorsRunning.put(monitor,thread);
			}
			iamOwner = thread == Thread.currentThread();
		}
		// only the owner runs the blocked queue
		if(iamOwner && blocked != null) {
			// run all non blocked events for this monitor
			while(true) {
				EventDispatcher queued = (EventDispatcher)blocked.poll();
				// run all that are not blocked now
				if(queued == null) break;
				if(policy.accept(queued)) {
					dispatch(policy,monitor,queued);
				}
				else {
					// got a blocked one - cancel signal to add etc
					// releases lock at end of method
					shouldHandle = false;
					break;
				}
			}
		}
		// if we own the monitor, handle is still set and we were passed one then process me;
		// another thread's event waits in the blocked queue for the owner
		if(iamOwner && shouldHandle && ed != null && policy.accept(ed)) {
			dispatch(policy,monitor,ed);
			// dispatched
			ed = null;
		}
		if(ed != null) {
			// not dispatched so add it to the blocked queue of this monitor
			if(blocked != null) {
				// Blocked queues hold 128 events each; offer on a full queue returns false and the
				// event is dropped, so its count is lowered.
				if(!blocked.offer(ed)) {
					decrementGuarded(monitor);
				}
			}
			else {
				// get local scope before adding to map
				synchronized(blockedQueues) {
					blocked = blockedQueues.get(monitor);
					if(blocked == null) {
						blocked = new ArrayBlockingQueue(BLOCKED_SIZE);
						blockedQueues.put(monitor,blocked);
					}
					if(!blocked.offer(ed)) {
						decrementGuarded(monitor);
					}
				}
			}
		}
		// remove ownership off this monitor
		if(iamOwner) {
			synchronized(guardedMonitorsRunning) {
				guardedMonitorsRunning.remove(monitor);
			}
		}
	}

	public void setQueuePolicy(final int maximumQueueSize, final int maximumWorkersQueued) {
		final EventQueuePolicy oldPolicy = policy;
		setQueuePolicy(new EventQueuePolicy() {
			public boolean shouldAlert(int threadsThatCouldRun) {
				// Caps total workers plus pending alerts; at maximumWorkersQueued, 100 by default,
				// no further thread is requested however long the queue grows.
				if(workerCount+alert.availablePermits() >= maximumWorkersQueued) {
					return false;
				}
				// Requests a thread only when runnable work exceeds maximumQueueSize per existing
				// or pending worker; with two workers and 40 that is more than 80.
				return threadsThatCouldRun > (workerCount+alert.availablePermits()) * maximumQueueSize;
			}
			public int getTimeOut() {
				// Reads the policy in place when this one was built; with a previous policy, its
				// timeout replaces the scaling one below.
				if(oldPolicy != null) {
					return oldPolicy.getTimeOut();
				}
				// Scales with thread count: 3 threads at the default 10000 ms give a 30000 ms
				// timeout before an extra worker is alerted.
				return (workerCount+alert.availablePermits()) * TIMEOUT_CONSTANT; 
			}
		});
	}
	
	public final void setQueuePolicy(final int maximumQueueSize) {
		setQueuePolicy(maximumQueueSize,Integer.getInteger(SYSTEM_PROPERTIES_PREFIX+"maxPushThreads",DEFAULT_MAX_WORKERS_QUEUED).intValue());
	}
	
	/**
	 * Set and enable the policy for this queue. This policy is always
	 * consulted to see if a new thread should be spawned after a new
	 * event is added.
	 * @param policy must not return null
	 */
	public void setQueuePolicy(EventQueuePolicy policy) {
		this.policy = policy;
	}

	// Internal methods
	//
	
	static String label(String name, String label) {
		return label +" ("+name+")";
	}
	
	private String label(String label) {
		return label(name,label);
	}

	
	// Internal classes to run events etc
	//
	private synchronized int nextWorkerNumber() {
		// Numbers only increase and are never reused, giving distinct thread labels and timeout
		// keys per worker.
		return workerNum++;
	}

	private synchronized void incrementWorkerCount() {
		workerCount++;
	}
	private synchronized void decrementWorkerCount() {
		workerCount--;
	}
	
	/**
	 * Run a loop - pull off inqueue and process. When we run out we block the thread
	 * and wait for the next one to come in.
	 */
	class Worker implements Runnable {
		// we live until the queue is broken
		boolean continueFlag = true;
		// the worker number
		int number;
		// the name of the timeout
		String timeoutLabel;
		
		public Worker() {
			// Constructing a Worker counts it as running even before its thread starts, so
			// canAnyOtherThreadsRun sees it at once.
			number = nextWorkerNumber();
			// The timeout key is per worker, so each worker has at most one pending timeout entry.
			timeoutLabel =  "Timer "+number;
			incrementWorkerCount();
		}
		public Worker copy() {
			return new Worker();
		}
		public int number() {
			return number;
		}
		public void run() {
			try {
				EventDispatchPolicy policy = new EventDispatchPolicy() {
					boolean haveTimedOut = false;
					public boolean accept(EventDispatcher arg0) {
						return true;
					}
					public void start() {
						if(haveTimedOut == false) {
							// If an event runs longer than getTimeOut, the timeout fires and may
							// release an alert so a new worker takes over the queue.
							timeouts.addWork(timeoutLabel,new Runnable(){
								public void run() {
									// timed out deliver alert if more threads out
									if(canAnyOtherThreadsRun()) {
										alert.release();
									}
								}
							},ManagedEventQueue.this.policy.getTimeOut());
						}
					}
					public void stop() {
						Runnable r = timeouts.removeWork(timeoutLabel);
						// A null means the timeout already fired; later events on this worker then
						// schedule no timeout.
						if(r == null) {
							// can no longer do an timeout
							haveTimedOut = true;
						}
					}
				};
				while(true) {
					// wait for someone to do something, ignore interupts, we dont actually interupt anyone
					try {
						// Interrupts are ignored; the loop just polls again, which is harmless
						// because fireEvents handles an empty queue.
						notEmpty.acquire();
					}
					catch(InterruptedException ie) {}
					fireEvents(policy,false);
					// if next time round someone told us we should die now
					if(continueFlag == false) break;
				}
			}
			catch(Exception e) {
				// something bad - deliver last
				e.printStackTrace();
			}
			finally {
				// Runs on every exit path so a stopped worker leaves no timeout entry behind.
				timeouts.removeWork(timeoutLabel);
				decrementWorkerCount();
			}
		}
		
		public void resetEventLoop() {
			continueFlag = false;
		}
	}

	/**
	 * Create a unique thread to run - when this thread is inqueue then
	 * create a new dispatcher to run, and use this dispatcher for monitor
	 */
	class AlertMonitor implements Runnable {
		Semaphore alert;
		Worker worker;
		// we live until the queue is broken
		boolean continueFlag = true;
		public AlertMonitor(Worker worker) {
			this.worker = worker;
			this.alert = ManagedEventQueue.this.alert;
		}
		public void run() {
			while(continueFlag) {
				// Each pass starts a thread for the current worker; the first pass starts the
				// initial worker.
				Thread thread = new EventDispatchThread(threadGroup,worker,label(WORKER_LABEL+worker.number()));
				thread.setDaemon(true);
				thread.start();
				// wait until someone enqueues too much
				try {
					// Blocks until push or a timeout decides more threads are needed.
					alert.acquire();
				}
				catch(InterruptedException ie) {}
				// now we run over new thread
				worker.resetEventLoop();
				worker = worker.copy();
				// let him off
				notEmpty.release();
			}
		}
	}

	
}
