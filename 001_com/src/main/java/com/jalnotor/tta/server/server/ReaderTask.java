/*
 * Reads envelopes from one connection and hands each to a CalcTask run on a task runner. runTask
 * calls initializeTask to get the connection and a TaskFactory bounded by the policy's max
 * processed requests. It then fires an open event, negotiates, loops reading until shouldRun
 * falls, and ends in cleanupTask. The taskFactory monitor guards the closed flag and the active
 * task set; closeConnection, taskEnded and cleanupTask notify or wait on it so shutdown can wait
 * for running CalcTasks. auditTask applies idle and response timeouts, and fireEvent keeps the set
 * of open connection owners.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReaderTask
	extends Task
	implements ITaskCreator, IEnvelopeConnectOwner,
	IAuditingTask, IConnectionListener, IConnectionSetOwner {
	private IEnvelopeConnect connect;
	private TaskFactory taskFactory;	
	/**
	 * Set from negotiation and cleared by stop or closeConnection; the read loop exits once it is
	 * false.
	 */
	private boolean shouldRun;
	/**
	 * Starts true so toString and closeConnection treat a never-opened connection as closed; it
	 * becomes false only after initializeTask succeeds.
	 */
	private boolean isConnectionClosed;
	/**
	 * Used only by initializeTask, which sets it to null afterwards.
	 */
	private ConnectFactory connectFactory;
	private IConnectionListener listener;
	private final ConnectionSet connectionOwners;
	/**
	 * Passed to negotiate and to every CalcTask, so setThrottled must be called before runTask to
	 * affect negotiation.
	 */
	private boolean isThrottledConnection;

	ReaderTask(ITaskCreator taskCreator,
		ConnectFactory connectFactory) {
		super(taskCreator);
		this.connectFactory = connectFactory;
		this.isConnectionClosed = true;
		// initialize set of connection owners
		this.connectionOwners = new ConnectionSet();				
	}

	public String toString() {
		return toString(false);
	}

	/**
	 * Before the connection opens, taskFactory and connect may be unset, so only the base
	 * description is returned.
	 */
	public String toString(boolean doDetail) {
		if (isConnectionClosed) {
			return super.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n ===== ");
		sb.append(super.toString());
		synchronized(taskFactory) {
			sb.append(taskFactory.toString(doDetail));
		}
		if (doDetail) {
			sb.append(connect.toString());
		} else {
			sb.append(connect.getContext().toString() + "\n");
		}
		return sb.toString();
	}

	public void setThrottled() {
		this.isThrottledConnection = true;
	}

	public void catchException(Throwable e) {
		cleanupTask();
		super.catchException(e);
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.Task#stop(int)
	 */
	public void stop(int closeCondition) {
		// Condition 1 closes at once; any other value stops reading and closes only if no CalcTask
		// is active, otherwise taskEnded closes when the last one returns.
		switch (closeCondition) {
			case 1:
				this.closeConnection();
				break;
			default:
				this.shouldRun = false;
				if (!this.taskFactory.getActiveTasks().isEmpty()) {
					break;
				}
				this.closeConnection();
				break;
		}
	}

	/**
	 * Returns the CalcTask to the factory; when reading has stopped and this was the last active
	 * task, it closes the connection and wakes a cleanupTask waiting on the factory.
	 */
	public void taskEnded(ITask calcTask) {
		synchronized (this.taskFactory) {
			this.taskFactory.returnTask((Task) calcTask);
			if (shouldRun) {
				return;
			}
			if (!this.taskFactory.getActiveTasks().isEmpty()) {
				return;
			}
			this.closeConnection();
			this.taskFactory.notify();
		}
	}

	public void exceptionRecovery(ITask taskRunner, Throwable e) {
		// A null runner means the failure is not tied to one CalcTask, so the whole connection is
		// closed; otherwise the task is treated as ended.
		if (taskRunner == null) {
			this.closeConnection();
		} else {
			this.taskEnded(taskRunner);
		}
	}

	public final ITaskRunner getTaskRunner(String tfnpath) {
		return this.getTaskCreator().getTaskRunner(tfnpath);
	}

	public final ITaskSet getActiveTasks() {
		// Yields null when called before initializeTask has created the factory.
		try {
			return this.taskFactory.getActiveTasks();
		} catch (NullPointerException e) {
			return null;
		}
	}

	public IEnvelopeConnectContext getConnectionContext() {
		try {
			return this.connect.getContext();
		} catch (NullPointerException e) {
			return null;
		}
	}

	public void closeConnection() {
		// The check and set happen under the factory lock so only the first caller goes on to
		// close the connection; notify ends any wait in cleanupTask.
		synchronized (this.taskFactory) {
			if (this.isConnectionClosed) {
				return;
			}
			this.isConnectionClosed = true;
			this.taskFactory.notify();
		}
		this.shouldRun = false;
		this.connect.close();
	}

	public final synchronized void setListener(IConnectionListener listener) {
		this.listener = listener;		
	}

	public final synchronized IConnectionListener getListener() {
		return (this.listener);
	}

	public synchronized boolean isClosed() {
		return this.isConnectionClosed;
	}

	public InetAddress getRemoteIP() {
		return ((this.connect != null) ? this.connect.getRemoteIP() : null);
	}
	
	public InetAddress getLocalIP() {
		return this.connect.getLocalIP();
	}
	
	/**
	 * Only the low byte of eventId selects the action: 1 adds the owner by id and 2 removes it,
	 * e.g. 0x101 counts as an open. Objects that are not IEnvelopeConnectOwner return early and
	 * are not forwarded to the listener.
	 */
	public void fireEvent (int eventId, Object c) {

		// check for IEnvelopeConnectOwner instance 
		IEnvelopeConnectOwner owner = null;
		try {
			owner = (IEnvelopeConnectOwner) c;		
		} catch (ClassCastException e) {
			// ignore instances of other types, return immediately 
			return;
		}
		
		// handle OPEN events
		if ((eventId & 0xff) == 1) {
			synchronized (connectionOwners) {
				connectionOwners.put(owner.getId(), owner);
			}						
		// handle CLOSE events
		} else if ((eventId & 0xff) == 2) {			
			synchronized (connectionOwners) {				
				connectionOwners.remove(owner.getId());
			}
		}

		if (this.listener != null) {
			this.listener.fireEvent (eventId, c);
		} 
	}

	public IConnectionSet getConnectionOwners() {		
		return connectionOwners;	
	}
	
	protected void runTask() {
		// initialize task
		if (!initializeTask()) {
				return;			
		}
		// in case connection was successfully opened, notify connection owners 
		if (this.listener != null) {
			this.listener.fireEvent(1, this);
		}
		// negotiate connection
		this.shouldRun = this.negotiateConnection();
		// test connection policy
		try {
			IConnectionInformation coninf = this.connect.getContext().getSubContext().getSubContext().getNegotiateContext().getConnectionInfo();
			if ((coninf.getWholeConnectionIsPrivileged()==false) && (coninf.isPeerConnection()==true))  {
			}
		} catch (java.lang.NullPointerException e) { 
		}
		
		Envelope envelope = null;
		while (this.shouldRun) {
			try {
				envelope = null;
				// On IOException closeConnection clears shouldRun and envelope stays null, so the
				// loop ends at its next test.
				envelope = this.connect.read();
			} catch (IOException e) {
				this.closeConnection();
			}
			if (!this.shouldRun || envelope == null) {
				continue;
			}
			CalcTask calcTask;
			try {
				synchronized (this.taskFactory) {
					// When the factory has no task to give, the envelope is dropped and reading
					// goes on.
					calcTask = (CalcTask) this.taskFactory.getTask();
				}
			} catch (NoSuchElementException e) {
				continue;
			}
			calcTask.setEnvelope(envelope);
			calcTask.setThrottled(isThrottledConnection);
			StringBuilder msg = new StringBuilder(128);
			// Tag for the runner: the remote host name, or RT1 when the remote address is unknown,
			// then the message id, e.g. "host1,msgid:42".
			msg.append(
				(this.getRemoteIP() != null
					? this.getRemoteIP().getHostName()
					: "RT1")).append(",");
			msg.append("msgid:").append(envelope.msg.getId());
			this.taskCreator.getTaskRunner(calcTask.getType()).runTask(
				calcTask, msg.toString(), true);
		}
		// Reached once reading stops; waits for active tasks and then closes.
		this.cleanupTask();
	}

	public boolean isThrottled() {
		return isThrottledConnection;
	}

	public boolean auditTask() {

		// read request timeout is applied only for tasks which are not auditable themselve
		// as this is the role of calculations tasks
		if (!this.shouldRun) {
			// Once reading has stopped no timeout applies and false is returned.
			return false;
		}

		boolean connectionClosed;
		long centraltime;
		long lastActivityTime;
		
		connectionClosed = false;
		centraltime = System.currentTimeMillis();

		// compute data required for evaluating timeout
		IEnvelopeConnectContext ipv = this.connect.getContext();
		IRawConnectContext irawConnectionContext = ipv.getSubContext().getSubContext();
		IServerPolicy sp = ServerPolicy.getServerPolicy();

		// if there are no active tasks
		if (this.taskFactory.getActiveTasks().isEmpty()) {
			// close the connection if read request timeout has expired			
		 	lastActivityTime = Math.max(irawConnectionContext.getTimeLastWrite(),
		 								irawConnectionContext.getTimeLastRead());
		 	
			// Idle check: e.g. last read at 1000 ms, last write at 4000 ms, now 10000 ms and a
			// 5000 ms timeout gives 10000 - 4000 = 6000 > 5000, so the connection closes.
			if ((centraltime - lastActivityTime) > sp.getReadingRequestTimeout()) {
				
				this.closeConnection();
				connectionClosed = true;
			}			
		} else { 
			// A response is still owed when the last write is older than the last response time;
			// it times out once more than the writing response timeout has passed since then.
			long lastResponseTime = ipv.getTimeLastResponse();

			// response time required
			if (irawConnectionContext.getTimeLastWrite() < lastResponseTime) {
				
				// and it is not provided
				if ( centraltime - lastResponseTime > sp.getWritingResponseTimeout()) {

					// close the connection if the writing response timeout has expired
					this.closeConnection();					
					connectionClosed = true;
				}				
			}
			ITaskSet t;
			synchronized (this.taskFactory) {
				if (this.taskFactory.getActiveTasks().isEmpty()) {
					return connectionClosed;
				}
				// The active set is copied under the lock so each CalcTask can be audited without
				// holding it, letting tasks end and be returned meanwhile.
				t = (ITaskSet) this.taskFactory.getActiveTasks().clone();
			}
			Iterator e = t.iterator();
			while (e.hasNext()) {
				CalcTask calcTask = (CalcTask) e.next();
				calcTask.auditTask();
			}
		}
		
		// True only when this call closed the connection.
		return connectionClosed;
	}

	private boolean initializeTask() {

		IServerPolicy sp = ServerPolicy.getServerPolicy();		
		
		try {
			// This task is both the connection's owner and its listener.
			this.connect = this.connectFactory.getConnection(this, this);

			 this.taskFactory = new TaskFactory(
				this.connectFactory.getCalcTask(this, this),
				sp.getMaxProcessedRequests());

			// The factory is not used again once the connection and task factory are built.
			this.connectFactory = null;
			this.isConnectionClosed = false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private boolean negotiateConnection() {
		try {			
			this.connect.negotiate(isThrottledConnection);			
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void cleanupTask() {
		synchronized (this.taskFactory) {
			// Waits at most the getting response timeout for active CalcTasks; taskEnded or
			// closeConnection notify the factory to end the wait early. The factory is then
			// cleared and closeConnection does nothing if already closed.
			if (!this.isConnectionClosed) {
				if (!this.taskFactory.getActiveTasks().isEmpty()) {
					try {
						// wait for running tasks to finish
						this.taskFactory.wait(ServerPolicy.getServerPolicy().getGettingResponseTimeout());
					} catch (InterruptedException e) {
					}
				}
			}
			this.taskFactory.clear();
		}
		this.closeConnection();
	}	
}
