package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Periodically pings a peer server and reports the result to its manager.
 */
public class PeerMonitor implements Runnable, Schedule {

	private Scheduler scheduler;
	private long nextRun;
	private boolean shouldRun;
	private boolean isActive;
	private long timeBetweenRuns;
	private String peername;
	private IPeerManager manager;
	private long connectionTimeout;

	private static final Object monitor = new Object();
	private static boolean isListening = false;

	/**
	 * PeerMonitor constructor
	 *
	 * @param peer com.jalnotor.tta.server.array.monitor.IPeerManager
	 * @param peername java.lang.String
	 * @param backgroundInterval long
	 * @param connectionTimeout long
	 */
	public PeerMonitor(
			IPeerManager peer,
			String peername,
			long backgroundInterval,
			long connectionTimeout) {

		// Interval is in seconds; setNextTime multiplies by 1000.
		timeBetweenRuns = backgroundInterval;
		shouldRun = true;
		this.manager = peer;
		this.connectionTimeout = connectionTimeout;
		this.peername = peername;
		scheduler = new Scheduler("PeerMonitor for " + this.peername, this, this);

	}

	public void startMonitor() {

		// Blocks up to ten seconds so the first ping is not sent before this server listens.
		waitUntilAcceptingConnections();

		isActive = true;
		sendAliveNotification();
		setNextTime(timeBetweenRuns);
		Thread thr = new Thread(scheduler, scheduler.getName());
		thr.start();
	}

	public void stopMonitor() {
		isActive = false;
		shouldRun = false;
		// Wakes the scheduler so it sees nextRun return -1 and stops.
		scheduler.interrupt();
	}

	@Override
	public void run() {
		// Next run is scheduled before pinging so a slow or failing ping does not delay the
		// schedule.
		setNextTime(timeBetweenRuns);
		try {
			sendAliveNotification();
		} catch (Exception e) {

		}
	}

	/**
	 * Pings the peer and tells the manager whether it answered.
	 */
	private void sendAliveNotification() {

		// A false answer from the manager skips this round with no report either way.
		if (!manager.issueRequest()) {
			return;
		}

		try {
			AsadObjectContext ctx = manager.getConnection(true);

			if (ctx == null) {
				manager.communicationFailed(true);
				return;
			}

			pingServer(ctx);
			manager.peerIsAlive();
		} catch (InterruptedNamingException e) {
			// An interrupted call, usually the alarm firing after connectionTimeout, is reported
			// with true, as is a null connection; other failures use false.
			manager.communicationFailed(true);
		} catch (CommunicationException e) {
			manager.communicationFailed(false);
		} catch (NoPermissionException npe) {
			manager.communicationFailed(false);
		} catch (Exception e) {
			manager.communicationFailed(false);
		}
	}

	/**
	 * @param ctx the connection to the peer
	 * @exception javax.naming.NamingException if the ping fails
	 */
	private void pingServer(AsadObjectContext ctx) throws NamingException {
		// Bounds the ping by connectionTimeout; the alarm is always cancelled so it cannot
		// interrupt later work.
		Alarm alm = Alarm.setAlarm(connectionTimeout);

		try {
			// Zero retries so one unanswered ping counts as a failure.
			ctx.addToEnvironment("java.naming.asad.retrycount", "0");
			ctx.ping();
		} finally {
			if (alm != null) {
				alm.cancel();
			}
		}
	}

	public void reset() {

	}

	/**
	 * @return boolean
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * @return the time of the next run, or -1 once the monitor has been stopped
	 * @param target java.lang.Runnable
	 * @param currentTime long
	 */
	public long nextRun(Runnable target, long currentTime) {
		// Returning -1 after stopMonitor tells the scheduler to stop running this target.
		if (!shouldRun) {
			return -1;
		} else {
			return nextRun;
		}
	}

	public void resetCallbackTime(long newTime) {
		setNextTime(newTime);
		scheduler.interrupt();
	}

	/**
	 * @param time delay in seconds
	 */
	private void setNextTime(long time) {
		nextRun = System.currentTimeMillis() + (time * 1000);
	}

	/**
	 * Waits up to ten seconds for the server to start accepting connections.
	 */
	protected void waitUntilAcceptingConnections() {
		// isListening is read without the lock; a missed notify is limited by the ten-second wait.
		if (!isListening) {
			synchronized (monitor) {
				try {
					monitor.wait(10000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * Signals that the server is accepting connections.
	 */
	public static void informAcceptingConnections() {
		synchronized (monitor) {
			isListening = true;
			monitor.notifyAll();
		}
	}

}
