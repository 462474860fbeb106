package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.ArrayUtils;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.jndi.provider.asadpeer.AsadContext;
import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.provider.asadpeer.PeerServerContext;
import com.jalnotor.jndi.util.event.SimpleObjectChangeListener;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.views.ViewInitialContext;
import com.jalnotor.tta.server.array.failover.FailoverLogPolicy;
import com.jalnotor.tta.server.array.failover.RecoveryRequestor;
import com.jalnotor.tta.server.array.failover.RepairRequestor;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.AtomicSynchroniser;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationLogPolicy;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.replication.Synchroniser;
import com.jalnotor.tta.server.server.JServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.event.NamingExceptionEvent;

public class PeerConnectionMonitor implements IPeerConnectionMonitor,
		CachedObject, Cloneable, IPeerManager {
	/**
	 * Field PADDING_FACTOR. (value is 1.1)
	 */
	private static final double PADDING_FACTOR = 1.1;

	/**
	 * Field env.
	 */
	private Hashtable env;

	/**
	 * Field peername.
	 */
	private final String peername;

	/**
	 * Field monitoredServerContext.
	 */
	private AsadObjectContext monitoredServerContext;

	/**
	 * Field pcmstate.
	 */
	private PeerConnectionMonitorStatus pcmstate;

	/**
	 * Field peerMonitorAsadTimeout.
	 */
	private long peerMonitorAsadTimeout;

	/**
	 * Field currentListener.
	 */
	private PeerConnectionFailureListener currentListener;

	/**
	 * Field peerMonitor.
	 */
	private PeerMonitor peerMonitor;

	/**
	 * Field timeOfLastPacket.
	 */
	private long timeOfLastPacket;

	/**
	 * Field alivePacketsMissed.
	 */
	private int alivePacketsMissed;

	/**
	 * Field maxAlivePacketsMissed.
	 */
	private int maxAlivePacketsMissed;

	/**
	 * Field delayBetweenNotifications.
	 */
	private long delayBetweenNotifications;

	/**
	 * Field paddedDelayBetweenNotifications.
	 */
	private long paddedDelayBetweenNotifications;

	/**
	 * Field creatingConnection.
	 */
	private boolean creatingConnection;

	/**
	 * Field LOG.
	 */
	private static final ReplicationLogPolicy LOG = ReplicationLogPolicy.POLICY;

	/**
	 * PeerConnectionMonitor constructor
	 * 
	 * @param env
	 *            Hashtable
	 * @param startSuccess
	 *            long
	 * @param startFailure
	 *            long
	 * @param peername
	 *            String
	 */
	public PeerConnectionMonitor(Hashtable env, long startSuccess,
			long startFailure, String peername) {
		this.env = (Hashtable) env.clone();

		timeOfLastPacket = System.currentTimeMillis();

		IServerPolicy policy = ServerPolicy.getServerPolicy();

		maxAlivePacketsMissed = policy.getMaxPeerMonitorsMissed();
		delayBetweenNotifications = policy.getPeerMonitorTime();
		// The delay is in seconds. Adding 0.5 before the cast rounds to the nearest second: 30
		// gives 33.5, which becomes 33.
		paddedDelayBetweenNotifications = (long) (delayBetweenNotifications
				* PeerConnectionMonitor.PADDING_FACTOR + 0.5);
		// set the peer monitor connection timeout (in milliseconds) to 80% of
		// the delay between notifications
		peerMonitorAsadTimeout = (long) (0.8 * delayBetweenNotifications * 1000);

		// Starts in PEER_INITIALISING (0) with an unbounded timeout, which toString shows as
		// INFINITE.
		pcmstate = new PeerConnectionMonitorStatus(env, 0, Long.MAX_VALUE,
				startFailure);
		// Stored in lower case. Comparisons with member names ignore case.
		this.peername = peername.toLowerCase();
		peerMonitor = new PeerMonitor(this, this.peername,
				delayBetweenNotifications, peerMonitorAsadTimeout);
	}

	/**
	 * setConnected
	 * 
	 * @param connected
	 *            boolean
	 * @param checkConnection
	 *            boolean
	 */
	public void setConnected(boolean connected, boolean checkConnection) {
		int state;

		if (connected) {
			state = PeerConnectionMonitorStatus.PEER_CONNECTED;
			// The callback timer is restarted before the no-change check, so a repeated
			// "connected" still pushes back the peer monitor's next callback.
			if (peerIsPrimary(peername)) {
				// Increases the timeout by 10% as PeerMonitor's timer gets
				// started before starting to make the comms
				peerMonitor.resetCallbackTime(paddedDelayBetweenNotifications);
			}
		} else
			state = PeerConnectionMonitorStatus.PEER_DISCONNECTED;

		// Don't do anything if there's no state change
		if (state == pcmstate.getStatus()) {
			LOG.pcmStateUnchanged(peername, pcmstate.showStatus());
			return;
		}

		// 1. Check the connection unless the caller says it's known to be good
		if (!checkConnection && connected) {
			boolean connectionValid = checkConnection();
			if (!connectionValid)
				return;
		}

		// 2. Change the state
		pcmstate.changeState(state);
	}

	/**
	 * communicationFailed
	 * <p>
	 * An attempt to contact the remote server has failed
	 */
	public void communicationFailed() {
		// only a connected or initialising peer moves to the non-responsive
		// state.
		if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_CONNECTED
				|| pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_INITIALISING)
			communicationFailed(false);
	}

	/**
	 * incomingPacketReceived
	 * <p>
	 * Data has been received from the remote server
	 */
	public void incomingPacketReceived() {
		setLastReceivedTime();
		// Reset the peer monitor timer
		if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_CONNECTED) {
			if (peerIsPrimary(peername)) {
				// Increases the timeout by 10% as PeerMonitor's timer gets
				// started before starting to make the comms
				peerMonitor.resetCallbackTime(paddedDelayBetweenNotifications);
			}
		}
		// Don't create connections while initialising
		else if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_INITIALISING) {
			// While initialising, the connection is left to the queued objectAdded work.
			return;
		}
		// Don't keep trying to create connections while this is happening
		else if (creatingConnection) {
			return;
		}
		else {
			// Reached in NOTRESPONDING, DISCONNECTED or RECOVERING. A packet from the peer
			// triggers a reconnect, and setConnected(true, false) pings once more before changing
			// state.
			boolean connected = updateConnection();
			if (connected) {
				setConnected(true, false);
			}
		}
	}

	/**
	 * setLastReceivedTime
	 */
	private void setLastReceivedTime() {
		long currentTime = System.currentTimeMillis();
		timeOfLastPacket = currentTime;
	}

	/**
	 * peerCommunicationActive
	 * 
	 * @return boolean
	 */
	public boolean peerCommunicationActive() {
		if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_DISCONNECTED)
			return false;
		long currentTime = System.currentTimeMillis();
		// A connected peer counts as active however old the last packet is. Other live states
		// count only within one interval; 30 s means 30 000 ms.
		if (currentTime - timeOfLastPacket >= delayBetweenNotifications
				* 1000
				&& pcmstate.getStatus() != PeerConnectionMonitorStatus.PEER_CONNECTED) {
			return false;
		}
		return true;
	}

	/**
	 * communicationFromPeer
	 * 
	 * @return boolean
	 */
	public boolean communicationFromPeer() {
		if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_DISCONNECTED)
			return false;
		long currentTime = System.currentTimeMillis();
		// Unlike peerCommunicationActive, this is time-based in every state except DISCONNECTED.
		if (currentTime - timeOfLastPacket >= delayBetweenNotifications
				* 1000)
			return false;
		else
			return true;
	}

	/**
	 * queryPeerForFailover
	 * 
	 * @return boolean
	 */
	public boolean queryPeerForFailover() {
		boolean sent = false;

		// Get in touch with the monitored server.
		try {
			// A missing context and any ping failure are treated alike: the peer is forced to
			// DISCONNECTED.
			if (monitoredServerContext != null) {
				pingServer();
				sent = true;
			}
		} catch (Exception e) {
		}

		if (!sent) {
			pcmstate.changeState(PeerConnectionMonitorStatus.PEER_DISCONNECTED);
		}

		return sent;
	}

	/**
	 * isActive
	 * 
	 * @return boolean
	 */
	public boolean isActive() {
		return monitoredServerContext != null;
	}

	/**
	 * getPeername
	 * 
	 * @return String
	 */
	public String getPeername() {
		return peername;
	}

	/**
	 * getStatus
	 * 
	 * @return int
	 */
	public int getStatus() {
		return pcmstate.getStatus();
	}

	/**
	 * getTimeout
	 * 
	 * @return long
	 */
	public long getTimeout() {
		return pcmstate.getTimeout();
	}

	/**
	 * setStateChangeAlarm
	 */
	public void setStateChangeAlarm() {
		pcmstate.setStateChangeAlarm();
	}

	/**
	 * cancelStateChangeAlarm
	 */
	public void cancelStateChangeAlarm() {
		pcmstate.cancelStateChangeAlarm();
	}

	// ///////////////////////////////////////
	// Implementation of CachedObject
	// ///////////////////////////////////////

	/**
	 * objectAdded
	 * 
	 * createConnection() and startPeerMonitor() are handed to the pending work
	 * queue rather than being called directly.
	 * 
	 * @param cache
	 *            Cache
	 * @param value
	 *            Object
	 */
	public synchronized void objectAdded(Cache cache, Object value) {
		String peerName = (String) value;

		// Repeated adds for a monitor that already has a context only log.
		if (monitoredServerContext != null) {
			// can't create a connection to a server we're already talking too!
			LOG.pcmUpdated(peername);
			return;
		}

		Object replMgr = null;
		String localhost = null;

		try {
			replMgr = ReplicationManager.getInstance(env);
			if (replMgr == null) {
				throw new NamingException(
						"Couldn't get replication manager instance");
			}

			localhost = ((IReplicationManager) replMgr).getPeerName();
			if (localhost == null) {
				throw new NamingException("Cannot determine localhost");
			}

			// force static data to be set up.
			((IReplicationManager) replMgr).getSlaves();
			((IReplicationManager) replMgr).getMasters();
		} catch (NamingException e) {
			// Failing to reach the replication manager or to find the local name is fatal.
			throw new JServerError(e, true, true);
		}

		// the local server is not monitored
		boolean createConnection = peerName != null
				&& !localhost.equalsIgnoreCase(peerName);

		if (!createConnection) {
			LOG.pcmPreconditionFailed(peerName);
			((IReplicationManager) replMgr).removePeerConnectionMonitor(this);
			return;
		}

		PendingWork pw = ServerPolicy.getServerPolicy()
				.getPendingWork();

		String workName = this.getClass().getName() + ".objectAdded for "
				+ peername;

		// Connection and monitor start run as pending work, so objectAdded returns without a
		// connection.
		pw.addWork(workName, new Runnable() {
			public void run() {
				boolean createConnection = createConnection();
				if (createConnection) {
					LOG.pcmAddedSuccess(peername);
				}
				// The monitor is started even when connecting failed, so later packets can retry.
				// State changes only on success.
				startPeerMonitor();
				if (createConnection)
					setConnected(true, false);
			}
		}, 1);

		// The work is started straight after being queued under the same name.
		pw.runWork(workName);

	}

	/**
	 * objectRemoved
	 * 
	 * @param cache
	 *            Cache
	 * @param value
	 *            Object
	 */
	public synchronized void objectRemoved(Cache cache, Object value) {
		LOG.pcmRemoved(value.toString(), pcmstate.showStatus());

		removeListener();
		stopPeerMonitor();
	}

	/**
	 * objectExpired
	 * <p>
	 * Keeps the monitor if the peer is still a connected array member of a
	 * primary/secondary pair, otherwise tears the connection down.
	 * 
	 * @param cache
	 *            Cache
	 * @param value
	 *            Object
	 */
	public synchronized void objectExpired(Cache cache, Object value) {
		String peerName = (String) value;

		IReplicationManager replMgr = null;
		String[] arrayMembers = null;
		// Find names of servers within the array to which this server is bound
		try {
			replMgr = ReplicationManager
					.getInstance(env);
			if (replMgr != null)
				arrayMembers = replMgr.getArrayMembers();
		} catch (NamingException e) {
			LOG.pcmFailedToFindArray(peername, e);
			throw new JServerError(e, true, true);
		}

		boolean memberOfArray = false;
		// Array membership is matched ignoring case.
		for (int i = 0; arrayMembers != null && !memberOfArray
				&& i < arrayMembers.length; i++) {
			if (peerName.equalsIgnoreCase(arrayMembers[i])) {
				memberOfArray = true;
			}
		}

		if (memberOfArray) {
			try {
				int localServerRole = replMgr.getServerRole(replMgr
						.getPeerName());
				int peerServerRole = replMgr.getServerRole(peername);

				// if this is a primary/secondary pair, and we're currently
				// available
				if ((localServerRole & 1) != 0
						|| (peerServerRole & 1) != 0) {
					// Only a connected member of a primary/secondary pair is kept. A member in any
					// other state falls through to teardown without a state change.
					if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_CONNECTED) {
						// just update the ldap replication listener
						replMgr.updatePeerConnectionMonitor(this);
						return;
					}
				}
			} catch (NamingException ne) {
				// just update the ldap replication listener
				replMgr.updatePeerConnectionMonitor(this);
				return;
			}
		} else {
			// We don't need to try to recover a peer that's no longer in the
			// array.
			LOG.pcmLeftArray(peername);

			// set the state..
			pcmstate.changeState(PeerConnectionMonitorStatus.PEER_DISCONNECTED);
		}

		if (monitoredServerContext != null) {
			removeListener();
			destroyConnection();
		}

		this.stopPeerMonitor();
	}

	/**
	 * PeerConnectionMonitor.toString()
	 * 
	 * @return String
	 */
	public String toString() {
		return pcmstate.toString();
	}

	/**
	 * PeerConnectionMonitor.clone()
	 * 
	 * @return Cloned PeerConnectionMonitor
	 */
	public Object clone() {
		PeerConnectionMonitor clone = null;

		try {
			// The copy is shallow, so pcmstate, peerMonitor, the listener and the context are
			// shared with the original. Only env is separated.
			clone = (PeerConnectionMonitor) (super.clone());
		} catch (CloneNotSupportedException cnse) {
			throw new JServerError(cnse, true, false);
		}

		// default shallow cloning is sufficient apart from Hashtable
		clone.env = (Hashtable) (env.clone());
		return (Object) clone;
	}

	public void startPeerMonitor() {
		if (!peerMonitor.isActive())
			peerMonitor.startMonitor();
	}

	public void stopPeerMonitor() {
		if (peerMonitor != null)
			peerMonitor.stopMonitor();
	}

	private void pingServer() throws NamingException {
		// The alarm is cancelled in finally, so it is cleared whether ping returns or throws.
		Alarm pingAlarm = Alarm.setAlarm(peerMonitorAsadTimeout);

		try {
			if (monitoredServerContext != null) {
				monitoredServerContext.ping();
			}
		} finally {
			if (pingAlarm != null)
				pingAlarm.cancel();
		}
	}

	private void checkAlivePacketsMissed() {
		if (alivePacketsMissedExceeded())
			pcmstate.changeState(PeerConnectionMonitorStatus.PEER_DISCONNECTED);
	}

	private void incrementAlivePacketsMissed() {
		long currentTime = System.currentTimeMillis();
		long delayTime = currentTime - timeOfLastPacket;
		long delayMillis = delayBetweenNotifications * 1000;
		// Counts whole notification intervals since the last packet. With a 30 s delay and 95 000
		// ms elapsed, missedTimes is 3. Each call raises the counter by at most one and never past
		// missedTimes. A zero delay makes this divide by zero.
		long missedTimes = delayTime / delayMillis;

		if (delayTime > delayMillis && alivePacketsMissed < missedTimes)
			alivePacketsMissed++;
	}

	private void resetAlivePacketsMissed() {
		alivePacketsMissed = 0;
	}

	private boolean alivePacketsMissedExceeded() {
		return alivePacketsMissed >= maxAlivePacketsMissed;
	}

	private boolean peerIsPrimary(String peer) {
		try {
			IReplicationManager replMgr = ReplicationManager
					.getInstance(env);
			int peerRole = replMgr.getServerRole(peer);
			// Bit 1 of the role marks a primary. A lookup failure is fatal.
			if ((peerRole & 1) == 0) {
				return false;
			} else {
				return true;
			}
		} catch (NamingException ne) {
			LOG.pcmFailedToFindArray(peer, ne);
			throw new JServerError(ne, true, true);
		}
	}

	/**
	 * localServerIsPrimary
	 * <p>
	 * Is local server the primary server?
	 * 
	 * @return boolean
	 */
	private boolean localServerIsPrimary() {
		try {
			IReplicationManager replMgr = ReplicationManager
					.getInstance(env);
			String localServer = replMgr.getPeerName();
			return peerIsPrimary(localServer);
		} catch (NamingException ne) {
			throw new JServerError(ne, true, true);
		}
	}

	/**
	 * removeListener
	 */
	private synchronized boolean removeListener() {
		try {

			if (monitoredServerContext == null || currentListener == null) {
				return false;
			}

			// remove the listener, if already added
			currentListener.labelListenerDead();
			monitoredServerContext.removeNamingListener(currentListener);
			currentListener = null;
			// something went wrong here
		} catch (Exception e) {
			currentListener = null;
			return false;
		}

		return true;
	}

	/**
	 * addListener
	 */
	private synchronized void addListener() throws Exception {
		if (currentListener != null && currentListener.isListenerAlive()) {
			removeListener();
		}

		// A new listener is created even when there is no context to register it on.
		currentListener = new PeerConnectionFailureListener();
		if (monitoredServerContext != null) {
			// Registered on the context itself; scope 0 is EventContext.OBJECT_SCOPE.
			monitoredServerContext.addNamingListener("", 0, currentListener);
		}
	}

	/**
	 * updateConnection
	 * <p>
	 * Checks the connection and updates it if neccessary.
	 * 
	 * @return boolean
	 */
	private synchronized boolean updateConnection() {
		if (monitoredServerContext == null) {
			return createConnection();
		} else {
			return checkConnection();
		}
	}

	/**
	 * destroyConnection
	 * <p>
	 * Destroy the connection to the monitored server.
	 */
	private synchronized void destroyConnection() {
		// close the server context if has not already been closed
		if (monitoredServerContext != null) {
			try {
				// Close errors are ignored, and the field is always cleared so the next use
				// reconnects.
				if (monitoredServerContext instanceof PeerServerContext) {
					((PeerServerContext) monitoredServerContext).closeNow();
				} else if (monitoredServerContext instanceof AsadContext) {
					((AsadContext) monitoredServerContext).closeNow();
				}
			} catch (NamingException e) {
			}
			monitoredServerContext = null;
		}
	}

	/**
	 * createConnection
	 * <p>
	 * Creates a connection to the monitored server.
	 * 
	 * @return boolean
	 */
	private synchronized boolean createConnection() {
		return createConnection(false);
	}

	/**
	 * createConnection
	 * <p>
	 * Creates a connection to the monitored server.
	 * 
	 * @return boolean
	 */
	private synchronized boolean createConnection(boolean onlyPriv) {
		// If a context already exists then the connection is taken as valid.
		if (monitoredServerContext != null) {
			return true;
		}

		// Sets creatingConnection = true
		boolean returnValue = false;
		creatingConnection = true;

		try {
			monitoredServerContext = lookupMonitoredServerContext(onlyPriv);
			addListener();
			returnValue = true;
		} catch (Exception e) {
			LOG.pcmConnectFailed(peername, e);
			if (e instanceof InterruptedNamingException) {
				// An interrupted lookup keeps the listener and counts a missed packet. Any other
				// failure purges the listener and the connection.
				communicationFailed(true);
			} else {
				purgeConnection(false);
			}
			if (e instanceof NoPermissionException) {
				if (peerIsPrimary(peername)) {
					LOG.pcmPrimarySKIDChanged();
					// Ideally, at this point we should be waiting for a
					// duplicate key event
					// before retrying to connect.
				}
			}
		} finally {
			// Cleared in finally, so an exception cannot leave incomingPacketReceived blocked from
			// retrying.
			creatingConnection = false;
		}
		return returnValue;
	}

	/**
	 * checkConnection
	 * 
	 * @return boolean
	 */
	private synchronized boolean checkConnection() {
		// No context counts as success, so callers treat "nothing to check" as connected.
		if (monitoredServerContext == null)
			return true;

		boolean success = false;
		try {
			// test the connection to the monitored server.
			pingServer();
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * purgeConnection
	 * <p>
	 * Purges the connection to the monitored server.
	 */
	protected synchronized void purgeConnection(boolean keepListener) {
		// get rid of the old listener
		if (!keepListener && currentListener != null
				&& currentListener.isListenerAlive()) {
			removeListener();
		}

		// purge the connection to this peer.
		destroyConnection();
	}

	/**
	 * lookupMonitoredServerContext
	 * <p>
	 * Looks up the session context of the monitored server.
	 * 
	 * @return AsadObjectContext
	 */
	private synchronized AsadObjectContext lookupMonitoredServerContext(
			boolean onlyPriv) throws Exception {
		// Replace the connection checker on the environment
		DirContext base = ServerPolicy.getServerPolicy()
				.getInitialTFNContext();
		// The connection checker is removed from the environment before this lookup.
		base.removeFromEnvironment("java.naming.asad.connectionchecker");
		String dn = ".../_dns/" + peername
				+ "/_service/sco/tta/session";
		// The timeout is in milliseconds: 80% of the delay, so a 30 s delay gives 24 000.
		base.addToEnvironment("java.naming.asad.timeout", peerMonitorAsadTimeout);
		if (onlyPriv) {
			base.addToEnvironment("java.naming.asad.privilegedOnly", true);
		}
		return (AsadObjectContext) base.lookup(dn);
	}

	/**
	 * doPurge
	 */
	private void doPurge() {
		// the replication manager
		IReplicationManager repMgrInt = null;

		// the server names
		String localServer = null;
		String[] arrayMasters = null;
		String[] arraySlaves = null;

		try {
			repMgrInt = ReplicationManager.getInstance(env);
			if (repMgrInt == null)
				throw new NamingException(
						"Cannot get replication manager instance!");

			localServer = repMgrInt.getPeerName();

			if (localServer == null)
				throw new NamingException("Cannot determine local server");

			arrayMasters = repMgrInt.getMasters();
			// Null master or slave lists become empty so getAuthServers can size its array.
			if (arrayMasters == null)
				arrayMasters = new String[0];

			arraySlaves = repMgrInt.getSlaves();
			if (arraySlaves == null)
				arraySlaves = new String[0];
		} catch (NamingException e) {
			throw new JServerError(e, true, true);
		}

		String[] authServers = getAuthServers(localServer, arrayMasters,
				arraySlaves);

		LOG.pcmPurge(peername);

		try {
			DirContext dirctx = ServerPolicy.getServerPolicy()
					.getInitialTFNContext();
			dirctx.removeFromEnvironment("java.naming.asad.connectionchecker");
			ViewInitialContext viewCtx = (ViewInitialContext) dirctx
					.lookup(".../_service/sco/tta/views");
			viewCtx.purgeByServer(localServer, authServers);
			LOG.pcmPurgeLocalSuccess(peername);

			// Now reset the sync schedules of the other servers.

			Synchroniser synchroniser;
			for (int i = 0; i < authServers.length; i++) {
				if (!localServer.equalsIgnoreCase(authServers[i])) {

					// get the peer server's synchroniser and its schedulers.
					synchroniser = repMgrInt.getSynchroniser(authServers[i],
							"views");
					Enumeration schedulers = repMgrInt.getSchedulers(synchroniser);

					LOG.pcmGotSyncSchedulers(authServers[i]);
					try {
						while (schedulers.hasMoreElements()) {
							Scheduler scheduler = (Scheduler) schedulers.nextElement();
							// The schedule is reset before the interrupt so the woken scheduler
							// sees the new schedule.
							scheduler.getSchedule().reset();

							// interrupt scheduler; schedule will have changed
							scheduler.interrupt();
							LOG.pcmResetScheduleSuccess(authServers[i]);
						}
					} catch (NoSuchElementException nsee) {
						LOG.pcmPurgeFailureOnSchedulers(nsee);
					}
				}
			}

			synchroniser = repMgrInt.getSynchroniser(peername,
					"views");
			// Only an AtomicSynchroniser is told about the failed operation.
			if (synchroniser instanceof AtomicSynchroniser) {
				AtomicSynchroniser atomicSynch = (AtomicSynchroniser) synchroniser;
				atomicSynch.failedOp();
			}

			LOG.pcmPurgeComplete(peername);

		} catch (Exception e) {
			// Any purge failure is fatal.
			LOG.pcmPurgeFailure(peername, e);
			throw new JServerError(e, true, true);
		}
	}

	/**
	 * getAuthServers
	 * <p>
	 * This method will return the server names of the array members excluding
	 * the server that we're monitoring.
	 * 
	 * @param localServer
	 *            String
	 * @param arrayMasters
	 *            String[]
	 * @param arraySlaves
	 *            String[]
	 * @return String[]
	 */
	private String[] getAuthServers(String localServer, String[] arrayMasters,
			String[] arraySlaves) {
		// Holds the local server, then masters, then slaves. For local "a", masters ["b"], slaves
		// ["c","d"] and peer "c", the result is [a,b,d]. Duplicates other than the peer are kept.
		String[] authServers = new String[1 + arrayMasters.length
				+ arraySlaves.length];
		// add local server, then masters, then slaves.
		authServers[0] = localServer;
		System.arraycopy(arrayMasters, 0, authServers, 1, arrayMasters.length);
		System.arraycopy(arraySlaves, 0, authServers, 1 + arrayMasters.length,
				arraySlaves.length);

		// null out any server name matching peername.
		for (int i = 0; i < authServers.length; i++) {
			if (authServers[i] != null
					&& peername.equalsIgnoreCase(authServers[i])) {
				authServers[i] = null;
				continue;
			}
		}

		// now remove the nulled out entries.
		return (String[]) ArrayUtils.removeNulls(authServers);
	}

	/**
	 * issueRequest
	 * <p>
	 * Returns true if this peer is currently a member of the array.
	 * 
	 * @return boolean
	 */
	public boolean issueRequest() {
		IReplicationManager replMgr = null;
		String[] arrayMembers = null;

		// Find names of servers within the array to which this server is bound
		try {
			replMgr = ReplicationManager
					.getInstance(env);
			if (replMgr != null) {
				arrayMembers = replMgr.getArrayMembers();
			}
		} catch (NamingException e) {
			LOG.pcmFailedToFindArray(peername, e);
			throw new JServerError(e, true, true);
		}

		boolean memberOfArray = false;
		for (int i = 0; arrayMembers != null && !memberOfArray
				&& i < arrayMembers.length; i++) {
			// Matched ignoring case, as in objectExpired.
			if (peername.equalsIgnoreCase(arrayMembers[i]))
				memberOfArray = true;
		}
		return memberOfArray;
	}

	/**
	 * getConnection
	 * <p>
	 * Return connection to peername
	 * 
	 * @return AsadObjectContext
	 */
	public AsadObjectContext getConnection() {
		return getConnection(false);
	}

	/**
	 * getConnection
	 * <p>
	 * 
	 * @param onlyPriv
	 *            If true, the connection is looked up as privileged only.
	 * @return AsadObjectContext
	 */
	public AsadObjectContext getConnection(boolean onlyPriv) {
		if (monitoredServerContext == null) {
			// Can still return null when creation fails.
			createConnection(onlyPriv);
		}
		return monitoredServerContext;
	}

	/**
	 * peerIsAlive
	 * <p>
	 * The peer is known to be alive; marks it connected without checking.
	 */
	public void peerIsAlive() {
		// No ping is done; the state changes first, then the timestamp is refreshed.
		setConnected(true, true);
		setLastReceivedTime();
	}

	/**
	 * communicationFailed
	 * <p>
	 * Purges the connection and moves the state towards disconnected.
	 * 
	 * @param keepListener
	 *            boolean
	 */
	public void communicationFailed(boolean keepListener) {
		// The connection is purged on every call, even when already disconnected.
		purgeConnection(keepListener);
		if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_DISCONNECTED)
			return;

		incrementAlivePacketsMissed();

		// CONNECTED or INITIALISING move to NOTRESPONDING. NOTRESPONDING moves to DISCONNECTED
		// once the missed count reaches the maximum. RECOVERING is left as it is.
		if (pcmstate.getStatus() != PeerConnectionMonitorStatus.PEER_INITIALISING
				&& pcmstate.getStatus() != PeerConnectionMonitorStatus.PEER_CONNECTED) {
			if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_NOTRESPONDING)
				checkAlivePacketsMissed();
		} else {
			if (pcmstate.getStatus() == PeerConnectionMonitorStatus.PEER_CONNECTED) {
				// time until the peer is declared disconnected, in minutes
				int minutes = (int) (delayBetweenNotifications * maxAlivePacketsMissed) / 60;
				LOG.pcmPeerContactLost(peername, minutes);
			}
			pcmstate.changeState(PeerConnectionMonitorStatus.PEER_NOTRESPONDING);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// NON-API METHODS
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * PeerConnectionMonitorStatus
	 * <p>
	 * 
	 */
	private class PeerConnectionMonitorStatus {
		/**
		 * Field env.
		 */
		private Hashtable env;

		/**
		 * Field alarmedThreads. - threads to interrupt on a state change.
		 */
		private Hashtable alarmedThreads;

		/**
		 * Field status.
		 */
		private int status;

		/**
		 * Field timeout.
		 */
		private long timeout;

		/**
		 * PeerConnectionMonitorStatus constructor
		 * 
		 * @param env
		 *            Hashtable
		 * @param status
		 *            int
		 * @param timeout
		 *            long
		 * @param startFailure
		 *            long
		 */
		public PeerConnectionMonitorStatus(Hashtable env, int status,
				long timeout, long startFailure) {
			this.env = (Hashtable) env.clone();
			alarmedThreads = new Hashtable();

			this.status = status;
			this.timeout = timeout;
		}

		/**
		 * getStatus
		 * 
		 * @return int
		 */
		public int getStatus() {
			return status;
		}

		/**
		 * getTimeout
		 * 
		 * @return long
		 */
		public long getTimeout() {
			return timeout;
		}

		/**
		 * PeerConnectionMonitorStatus.toString()
		 * 
		 * @return String
		 */
		public synchronized String toString() {
			String timeoutString = null;
			if (timeout == Long.MAX_VALUE)
				timeoutString = "INFINITE";
			else
				timeoutString = String.valueOf(timeout);
			return "[host=" + peername + ",state=" + showStatus()
					+ ",timeout=" + timeoutString + "]";
		}

		/**
		 * changeState
		 * <p>
		 * Changes the state and carries out the actions for the transition.
		 * 
		 * @param status
		 *            int
		 */
		private void changeState(int status) {
			String currentState = null;
			String newState = null;
			int oldStatus = 0;

			// The status is swapped and threads are woken under the lock. The recovery, purge and
			// membership work below runs outside it, so those calls must not rely on holding the
			// status lock.
			synchronized (this) {
				currentState = showStatus();
				oldStatus = this.status;
				this.status = status;
				newState = showStatus();

				if (status == PeerConnectionMonitorStatus.PEER_CONNECTED) {
					// reset missed packet count.
					resetAlivePacketsMissed();
				}

				// Only INITIALISING to CONNECTED leaves waiting threads alone; this loop reads the
				// threads but never interrupts them. Every other transition interrupts them, even
				// a change to the same state.
				if (oldStatus == PeerConnectionMonitorStatus.PEER_INITIALISING
						&& status == PeerConnectionMonitorStatus.PEER_CONNECTED) {
					// waiting threads are left to carry on
					Enumeration threads = alarmedThreads.elements();
					while (threads.hasMoreElements()) {
						Thread thread = (Thread) threads.nextElement();
					}
				} else {
					// interrupt all threads waiting on a state change
					Enumeration values = alarmedThreads.elements();
					while (values.hasMoreElements()) {
						Thread thread = (Thread) values.nextElement();
						thread.interrupt();
					}
				}

				LOG.pcmStateChange(peername, currentState, newState);
			}

			boolean recover = false;
			boolean resynch = false;

			// A repeated DISCONNECTED is ignored here, but threads were still interrupted above.
			if (oldStatus == PeerConnectionMonitorStatus.PEER_DISCONNECTED
					&& status == PeerConnectionMonitorStatus.PEER_DISCONNECTED) {
				// we have just moved from disconnected to disconnected, do
				// nothing.
			} else if (status == PeerConnectionMonitorStatus.PEER_DISCONNECTED) {
				// Entering DISCONNECTED from any other state looks for a new primary when the lost
				// peer was primary, then always purges.
				if (peerIsPrimary(peername)) {
					// the primary is gone; look for a new one.
					new RepairRequestor().locatePrimary(env);
				}
				doPurge();
			} else if (!peerIsPrimary(peername) && localServerIsPrimary()
					&& status == PeerConnectionMonitorStatus.PEER_CONNECTED) {
				// This branch applies only when the local server is primary and the peer is not.
				// From DISCONNECTED it either requests recovery (array failover on) or verifies
				// membership and maybe resynchronises. A NoPermissionException on that path is
				// dropped.
				if (oldStatus == PeerConnectionMonitorStatus.PEER_DISCONNECTED) {
					if (ServerPolicy.getServerPolicy()
							.getArrayFailoverEnabled()) {
						// with array failover enabled, request recovery of the
						// peer.
						recover = true;
					} else {
						try {
							// verify the peer's view of the array membership.
							resynch = verifyArrayMembership(oldStatus);
						} catch (NoPermissionException npe) {
						}
					}
				} else if (oldStatus == PeerConnectionMonitorStatus.PEER_NOTRESPONDING
						|| oldStatus == PeerConnectionMonitorStatus.PEER_INITIALISING) {
					// may need to undo a decision the peer made while in a
					// sub-array.
					try {
						verifyArrayMembership(oldStatus);
					} catch (NoPermissionException npe) {
						// can't get permission as the array isn't in sync.
						recover = true;
					}
				}
				if (recover) {
					try {
						// attempt to contact primary and recover the peer.

						RecoveryRequestor recoveryRequestor = new RecoveryRequestor(
								peername, env);

						if (recoveryRequestor.primaryAvailable()) {
							recoveryRequestor.recover();
							// A recovery that was handed to the primary returns early, so the
							// resynchronisation below is skipped.
							return;
						}
					} catch (NamingException ne) {
						LOG.namingExceptionThrown(ne);
						return;
					}
				}
			} else if (peerIsPrimary(peername)
					&& status == PeerConnectionMonitorStatus.PEER_CONNECTED) {
				// This needs to get executed only if the peername is the
				// primary.
				confirmArrayMembership(peername);
			}

			// Resynchronisation happens only when DISCONNECTED goes to CONNECTED with array
			// failover off and verifyArrayMembership returned true.
			if (oldStatus == PeerConnectionMonitorStatus.PEER_DISCONNECTED
					&& status == PeerConnectionMonitorStatus.PEER_CONNECTED
					&& resynch) {
				try {
					IReplicationManager replicationManager = ReplicationManager
							.getInstance(env);

					if (replicationManager != null)
						replicationManager.synchroniseAfterDisconnect();
				} catch (NamingException ne) {
					LOG.namingExceptionThrown(ne);
				}
			}
		}

		/**
		 * showStatus
		 * 
		 * @return String
		 */
		public String showStatus() {
			String status = null;
			switch (this.status) {
			case PeerConnectionMonitorStatus.PEER_DISCONNECTED:
				status = "PEER_DISCONNECTED";
				break;
			case PeerConnectionMonitorStatus.PEER_NOTRESPONDING:
				status = "PEER_NOTRESPONDING";
				break;
			case PeerConnectionMonitorStatus.PEER_CONNECTED:
				status = "PEER_CONNECTED";
				break;
			case PeerConnectionMonitorStatus.PEER_INITIALISING:
				status = "PEER_INITIALISING";
				break;
			// PEER_RECOVERING (4) has no case, so it is shown as PEER_DISCONNECTED.
			default:
				status = "PEER_DISCONNECTED";
				break;
			}
			return status;
		}

		/**
		 * setStateChangeAlarm
		 */
		public synchronized void setStateChangeAlarm() {
			// Registers the calling thread to be interrupted on the next state change, except
			// INITIALISING to CONNECTED. The same thread must cancel it.
			alarmedThreads.put(Thread.currentThread(), Thread.currentThread());
		}

		/**
		 * cancelStateChangeAlarm
		 */
		public synchronized void cancelStateChangeAlarm() {
			alarmedThreads.remove(Thread.currentThread());
		}

		/**
		 * PeerConnectionMonitor.PeerConnectionMonitorStatus.PEER_DISCONNECTED.
		 */
		private final static int PEER_DISCONNECTED = 3;

		/**
		 * PeerConnectionMonitor.PeerConnectionMonitorStatus.PEER_CONNECTED.
		 */
		private final static int PEER_CONNECTED = 1;

		/**
		 * PeerConnectionMonitor.PeerConnectionMonitorStatus.PEER_NOTRESPONDING.
		 */
		private final static int PEER_NOTRESPONDING = 2;

		/**
		 * PeerConnectionMonitor.PeerConnectionMonitorStatus.PEER_INITIALISING.
		 */
		private final static int PEER_INITIALISING = 0;

		/**
		 * PeerConnectionMonitor.PeerConnectionMonitorStatus.PEER_RECOVERING.
		 */
		private final static int PEER_RECOVERING = 4;
	}

	/**
	 * Inner class PeerConnectionFailureListener
	 */
	private class PeerConnectionFailureListener extends
			SimpleObjectChangeListener {
		private static final int LISTENER_ALIVE = 0;
		private static final int LISTENER_DEAD = 1;

		private int listenerState = LISTENER_ALIVE;

		public PeerConnectionFailureListener() {
		}

		public void labelListenerDead() {
			listenerState = LISTENER_DEAD;
		}

		public boolean isListenerAlive() {
			return listenerState == LISTENER_ALIVE;
		}

		public synchronized void namingExceptionThrown(NamingExceptionEvent evt) {
			if (isListenerAlive()) {
				try {
					// The connection is refreshed, then a fresh listener replaces this one, which
					// removeListener marks dead.
					boolean connected = updateConnection();
					if (connected) {
						removeListener();
						addListener();
					}
				} catch (Exception e) {
					// ok, so we couldn't set the listener, do nothing- we'll
					// try again. to set the listener the next time around.
				}
			}
		}

	}

	/**
	 * confirmArrayMembership
	 * <p>
	 * Checks that the local server is still listed in the primary's
	 * "array-slaves"; if it isn't, while the primary is still its own
	 * "array-master", an auto-detach is started.
	 * 
	 * @param primary
	 */
	protected void confirmArrayMembership(String primary) {
		try {
			// In operating mode 1 there is nothing to confirm.
			if (OperatingMode.getOperatingMode() == 1) {
				// nothing to confirm in this operating mode
				return;
			}

			// update connection.
			if (!updateConnection()) {
				return;
			}

			// now verify membership of primary's array
			Attributes primaryArrayAdminData = ArrayAdminUtil
					.getLocalArrayAdminData(primary);

			String slaveAttrString = primaryArrayAdminData
					.get("array-slaves").get().toString();
			// "array-slaves" is space-separated and matched exactly, case-sensitively.
			String[] slaves = slaveAttrString.trim().split(" ");
			String secondary = BasicServerPolicy.getBasicServerPolicy()
					.getPeerDNSName();
			if (Arrays.asList(slaves).contains(secondary)) {
				// 2 nodes joined into a pair and now in regular operation
				return;
			}

			String primAttrString = primaryArrayAdminData.get(
					"array-master").get().toString();

			// Detaching is considered only while the primary still names itself array-master.
			if (!primAttrString.equalsIgnoreCase(primary)) {
				// something not kosher. do nothing
				return;
			}

			// The primary no longer lists this server; do an auto-detach,
			// rechecking three times with increasing delays first.

			autoDetachSecondary(primary, secondary);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * autoDetachSecondary
	 * @param primary
	 * @param secondary
	 */
	protected void autoDetachSecondary(final String primary,
			final String secondary) {
		Runnable rn = new Runnable() {
			public void run() {
				// Rechecks after 1 s, 3 s and 6 s, 10 s in total. A failed attempt just moves on,
				// so three failed attempts still lead to going standalone.
				int[] delta = { 1000, 3000, 6000 };

				for (int x = 0; x < delta.length; x++) {
					try {
						Thread.sleep(delta[x]);

						// Stops if the named server is no longer primary.
						if (!peerIsPrimary(primary))
							// if suddenly the primary has changed/is gone etc.
							return;
						// now verify membership of primary's array
						Attributes primaryArrayAdminData = ArrayAdminUtil
								.getLocalArrayAdminData(primary);

						String slaveAttrString = primaryArrayAdminData.get(
								"array-slaves").get()
								.toString();
						String[] slaves = slaveAttrString.trim().split(" ");
						if (Arrays.asList(slaves).contains(secondary)) {
							// 2 nodes joined into a pair and now in regular
							// operation
							return;
						}
					} catch (Exception e) {
						continue;
					}
				}

				// if nobody has brought us back in,
				// go stand-alone
				try {
					LOG.pcmGoingStandalone();
					ArrayAdminUtil.remasterHostToStandalone(secondary);
				} catch (NamingException ne) {
					LOG.pcmGoStandaloneFailed(ne);
				}
			}
		};

		PendingWork worker = ServerPolicy.getServerPolicy().getPendingWork();
		// Only queued here; unlike objectAdded, no runWork call follows.
		worker.addWork("Primary query thread for " + secondary, rn, 1);
	}

	/**
	 * verifyArrayMembership
	 * <p>
	 * When a secondary has come live after a disconnect, it queries the primary
	 * to verify membership.
	 * 
	 * @param oldStatus
	 *            int
	 * @throws NoPermissionException
	 *             thrown if permission to operate is denied
	 */
	protected boolean verifyArrayMembership(int oldStatus)
			throws NoPermissionException {
		boolean resetOperatingMode = false;
		try {
			boolean settingOperatingMode = false;

			// update connection.
			if (!updateConnection()) {
				return false;
			}

			// now verify membership of primary's array
			Attributes arrayAdminData = ArrayAdminUtil
					.getLocalArrayAdminData(peername);

			// the peer must not be in a sub-array unless the local server is
			Attribute attr = arrayAdminData
					.get("array-state");
			if (attr != null) {
				int ldapValue = (int) ((Long) attr.get()).longValue();

				// A peer in a sub-array (state 1) is refused unless the local array is also in
				// state 1.
				if ((ldapValue == 1)) {
					if (LocalArrayData.getArrayState() != 1) {
						throw new NoPermissionException(
								"Peer is in a sub-array");
					}
				}
			}

			attr = arrayAdminData
					.get("array-operating-mode");
			if (attr != null) {
				int mode = (int) ((Long) attr.get()).longValue();
				// A peer reporting an operating mode other than 0 or 4 has it reset to 0 in
				// finally. That happens only on paths that copy this flag.
				settingOperatingMode = mode != 0
						&& mode != 4;
			}

			// array is locked; local host should not try to join it
			if (ArrayAdminUtil.arrayLocked(arrayAdminData)) {
				return false;
			}

			int resolution = ArrayAdminUtil
					.verifyPrimaryAuthority(arrayAdminData);
			// A negative resolution rejects the primary's authority.
			if (resolution < 0)
				return false;

			ArrayList existingSlaves = new ArrayList();
			ArrayList newSlaves = new ArrayList();
			boolean slaveChange = ArrayAdminUtil.slavesChanged(
					arrayAdminData, existingSlaves, newSlaves);
			boolean masterChange = ArrayAdminUtil.masterChanged(arrayAdminData,
					existingSlaves, newSlaves);

			// ideal case
			if (!slaveChange && !masterChange && resolution == 0) {
				resetOperatingMode = settingOperatingMode;
				return true;
			}
			// primary has lost membership/remastered; or
			// server has split up from array
			// we must change our membership
			else if ((resolution > 0)
					|| ((slaveChange == true) && !masterChange)) {

				ArrayAdminUtil.resetArrayMembership(peername, masterChange,
						existingSlaves, newSlaves);

				// reset backup primary list
				ArrayAdminUtil.resetBackupPrimaryList();
				resetOperatingMode = settingOperatingMode;
				return true;
			}

			// the peer is joining with itself
			if (joiningNode(arrayAdminData, peername))
			{
				resetOperatingMode = settingOperatingMode;
				return false;
			}
			// Joining another earlier node
			else {
				String secondary = BasicServerPolicy.getBasicServerPolicy()
						.getPeerDNSName();
				// If it is selected as primary, overwrite the remote node
				if (selectedAsPrimary(arrayAdminData, secondary)) {
					ArrayAdminUtil.overwriteRemoteNode(secondary, peername);
				}
				else {
					resetOperatingMode = settingOperatingMode;
					return false;
				}
			}
			// The remote node was overwritten; the operating mode is not reset on this path.
			return true;
		} catch (NoPermissionException npe) {
			throw npe;
		} catch (Exception e) {
			return false;
		} finally {
			// reset the peer's operating mode
			if (resetOperatingMode) {
				try {
					OperatingMode.changeRemoteOperatingMode(peername,
							0);
				} catch (NamingException ne) {
					FailoverLogPolicy.POLICY.resetOperatingModeFailed(
							Integer.toString(0), ne);
				}
			}
		}
	}

	/**
	 * selectedAsPrimary
	 * @param arrayAdminData
	 * @param secondary
	 * @return
	 * @throws NamingException
	 */
	protected boolean selectedAsPrimary(Attributes arrayAdminData,
			String secondary) throws NamingException {
		String primAttrString = arrayAdminData.get(
				"array-master").get().toString();
		// If no master exists in that case, the requesting node is selected as
		// primary.
		if (primAttrString.length() == 0)
			return true;
		int primaryComparison = secondary.compareTo(primAttrString);
		// The server names are compared as a tie-break to identify the primary.
		if (primaryComparison < 0) {
			return true;
		} else if (primaryComparison > 0) {
			return false;
		}
		return true;
	}

	/**
	 * joiningNode
	 * 
	 * @param arrayAdminData
	 * @param peername
	 * @return
	 * @throws NamingException
	 */
	protected boolean joiningNode(Attributes arrayAdminData, String peername)
			throws NamingException {
		String primAttrString = arrayAdminData.get(
				"array-master").get().toString();
		String slaveAttrString = arrayAdminData.get(
				"array-slaves").get().toString();
		// The node names itself as array-master and has no secondaries
		if (primAttrString.equalsIgnoreCase(peername)
				&& slaveAttrString.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * setRecoveryState
	 */
	public void setRecoveryState() {
		// RECOVERING only interrupts waiting threads; changeState runs no recovery action for it.
		pcmstate.changeState(PeerConnectionMonitorStatus.PEER_RECOVERING);
	}

	/**
	 * recoveryFailed
	 */
	public void recoveryFailed() {
		// Moving to DISCONNECTED runs the purge and, for a primary peer, the primary search.
		pcmstate
				.changeState(PeerConnectionMonitorStatus.PEER_DISCONNECTED);
	}

}
