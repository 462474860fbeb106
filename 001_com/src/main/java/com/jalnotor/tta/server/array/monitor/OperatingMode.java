/*
 * Tracks this server's array operating mode in a static field and locks or unlocks array members
 * by replacing the "array-operating-mode" attribute in each member's admin context. Entering mode
 * 1 stops all replication synchronisers and starts a background thread that unlocks the whole
 * array after 600000 ms, unless mode 0 is set first. lockArray locks members in sorted order and,
 * if a later member fails with a naming error other than a communication or interruption failure,
 * unlocks the earlier ones in reverse before rethrowing. unlockArray releases members last to
 * first.
 */
package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class OperatingMode {

	private static final int AUTOMATIC_TIMEOUT = 600000;
	private static Object m_autoUnlock = new Object();
	private static long m_autoUnlockTime = 0L;
	private static int m_arrayMode = 0;

	public synchronized static int getOperatingMode() {
		return m_arrayMode;
	}

	public synchronized static void changeOperatingMode(int newMode) throws NamingException {
		if (m_arrayMode == newMode) {
			return;
		}

		// A mode other than 0 or 4 may only be entered from 0 or 4; e.g. from 1 to 2 throws
		// AttributeInUseException, while 1 to 0 passes.
		if ((newMode != 0) && (newMode != 4)) {
			if ((m_arrayMode != 0) && (m_arrayMode != 4)) {
				throw new AttributeInUseException();
			}
		}

		// Kept so the previous mode can be restored if the synchronisers cannot be stopped.
		int oldMode = m_arrayMode;

		setOperatingMode(newMode);
		if (newMode == 1) {
			IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
			try {
				IReplicationManager repManager = ReplicationManager.getInstance();
				if (null == repManager) {
					repManager = ReplicationManager.getInstance(bsp.getInitialTFNContext());
				}
				if (!repManager.stopAllSynchronisers()) {
					// The timer is cancelled explicitly because restoring an old mode of 4 would
					// not stop it on its own.
					stopAutomaticUnlock();
					setOperatingMode(oldMode);
					throw new AttributeInUseException("Synchronisers in use.");
				}
			} catch (ConfigException ce) {
				stopAutomaticUnlock();
				setOperatingMode(oldMode);
				NamingException ne = new NamingException(ce.getMessage());
				ne.setRootCause(ce);
				throw ne;
			}
		}
	}

	public static void changeRemoteOperatingMode(String serverName, int newMode)
			throws NamingException {
		// Remotely only mode 0 may be set, so this call can release a member but never lock it.
		if (newMode != 0) {
			throw new AttributeInUseException();
		}
		modifyServer(serverName, newMode);
	}

	public static ArrayList lockArray() throws NamingException {
		ArrayList lockedServers = new ArrayList();
		ArrayList unknownServers = new ArrayList();
		String[] members = fetchArrayMembers();
		NamingException ne = null;
		int loopErrorIndex = 0;

		if (members.length == 0) {
			// null, not an empty list, when the array has no members.
			return null;
		}

		// The first member is tried outside the loop, so any other naming failure here propagates
		// at once with nothing to roll back; a communication failure skips the member.
		try {
			lockServer(members[0]);
			lockedServers.add(members[0]);
		} catch (CommunicationException ce) {
		} catch (NamingException nex) {
			if (nex instanceof InterruptedNamingException) {
				unknownServers.add(members[0]);
				Thread.currentThread();
				// Clears the current thread's interrupt status after an interrupted lock, whose
				// outcome is recorded as unknown.
				Thread.interrupted();
			} else {
				throw nex;
			}
		}

		for (int i = 1; i < members.length; i++) {
			try {
				lockServer(members[i]);
				lockedServers.add(members[i]);
			} catch (CommunicationException ce) {
			} catch (NamingException nex) {
				if (nex instanceof InterruptedNamingException) {
					unknownServers.add(members[i]);
					Thread.currentThread();
					Thread.interrupted();
				} else {
					loopErrorIndex = i;
					ne = nex;
					break;
				}
			}
		}

		// Still 0 when no loop member failed, because failures are recorded only for indexes from
		// 1 upward.
		if (loopErrorIndex == 0) {
			return lockedServers;
		}

		// E.g. members [a, b, c] where c fails: b, then a, are unlocked; members with unknown
		// state are left alone.
		for (int i = loopErrorIndex - 1; i >= 0; i--) {
			try {
				if (!unknownServers.contains(members[i])) {
					unlockServer(members[i]);
				}
			} catch (NamingException nex) {
			}
		}

		throw ne;
	}

	public static void unlockArray(ArrayList lockedServers) {
		// null means every current array member is unlocked.
		if (lockedServers == null) {
			String[] members = getArrayMembers();
			lockedServers = new ArrayList();
			for (String member : members) {
				lockedServers.add(member);
			}
		}

		for (int i = lockedServers.size() - 1; i >= 0; i--) {
			try {
				unlockServer(lockedServers.get(i).toString());
			} catch (NamingException ne) {
			}
		}
	}

	private static void setOperatingMode(int newMode) {
		m_arrayMode = newMode;
		// Mode 1 arms the timer and mode 0 disarms it; any other mode leaves it as it is.
		if (m_arrayMode == 1) {
			startAutomaticUnlock();
		} else if (m_arrayMode == 0) {
			stopAutomaticUnlock();
		}
	}

	private static void startAutomaticUnlock() {

		// The deadline is shared with the unlock thread; setting it to 0 cancels the unlock.
		m_autoUnlockTime = System.currentTimeMillis() + AUTOMATIC_TIMEOUT;

		Runnable unlockRunner = new Runnable() {

			public void run() {
				// Remaining time is recomputed after every wakeup; once stopAutomaticUnlock sets
				// the deadline to 0, length turns negative and the loop ends.
				long length = m_autoUnlockTime - System.currentTimeMillis();
				synchronized (m_autoUnlock) {
					while (length > 0L) {
						try {
							m_autoUnlock.wait(length);
						} catch (InterruptedException e) {
						}
						length = m_autoUnlockTime - System.currentTimeMillis();
					}
				}
				// A deadline of 0 means the timer was stopped, so the array is left as it is.
				if (m_autoUnlockTime != 0L) {
					unlockArray(null);
				}
			}
		};

		Thread unlockThread = new Thread(unlockRunner);

		unlockThread.start();
	}

	private static void stopAutomaticUnlock() {
		synchronized (m_autoUnlock) {
			m_autoUnlockTime = 0L;
			m_autoUnlock.notify();
		}
	}

	private static void unlockServer(String serverName) throws NamingException {
		try {
			// Communication failures are ignored when unlocking, so rollback and release go on
			// with the remaining members.
			modifyServer(serverName, 0);
		} catch (CommunicationException ce) {
		}
	}

	private static void lockServer(String serverName) throws NamingException {
		modifyServer(serverName, 1);
	}

	private static void modifyServer(String serverName, int mode) throws NamingException {
		Attributes attrs;
		DirContext ctx = ArrayAdminUtil.getContext(serverName, getNamespace(serverName), true);

		attrs = new BasicAttributes();
		attrs.put(new BasicAttribute("array-operating-mode", Integer.valueOf(mode)));

		// 2 is DirContext.REPLACE_ATTRIBUTE, so the mode attribute is overwritten rather than
		// added.
		ctx.modifyAttributes("/", 2, attrs);
	}

	private static String getNamespace(String serverName) {
		// E.g. server "alpha" gives ".../_dns/alpha/_arrayadmin/".
		StringBuilder namemanager = new StringBuilder(".../_dns/");
		namemanager.append(serverName).append("/").append("_arrayadmin").append("/");
		return namemanager.toString();
	}

	private static String[] getArrayMembers() {
		try {
			return fetchArrayMembers();
		} catch (NamingException ne) {
			// An empty result makes unlockArray(null) do nothing.
			return new String[0];
		}
	}

	private static String[] fetchArrayMembers() throws NamingException {
		try {
			IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
			String[] members = ArrayAuthority.getInstance(bsp.getInitialTFNContext())
					.getArrayMembers();

			// Sorting makes every lockArray call lock members in the same order.
			Arrays.sort(members);

			return members;
		} catch (ConfigException ce) {
			// The ConfigException is wrapped as a NamingException with the original kept as its
			// root cause.
			NamingException ne = new NamingException(ce.getMessage());
			ne.setRootCause(ce);
			throw ne;
		}
	}
}
