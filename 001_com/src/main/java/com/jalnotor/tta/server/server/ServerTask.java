package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.cid.common.WorkerPool;
import com.jalnotor.cid.net.BufferedServerSocketFactory;
import com.jalnotor.cid.net.MultiServerSocket;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.server.array.monitor.PeerMonitor;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.config.WorkerPoolConfig;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.soap.SOAPWorkerPoolConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The main TTA Server, which listens for incoming connections and
 * spawns tasks to service them.
 */
public class ServerTask
extends Task
implements ITaskCreator, IConnectionListener, IConnectionSetOwner
{
	// FIXME The code uses shouldRun in a non thread-safe way.
	private ITaskRunner taskRunner;
	private ITaskRunner userCalcTaskRunner;
	private ITaskRunner peerCalcTaskRunner;
	private Dictionary runnerTable;
	private final TaskSet readers;
	private WatcherTask watcher;
	private MultiServerSocket serverSocket;
	private volatile boolean shouldRun = true;
	private int port;
	private int maxClients;

	public static final int leeway = 10;
	/**
	 * Holds the number of free reader workers seen at the last accepted
	 * connection.  This allows us to log the fact that we hit the leeway once,
	 * rather than logging it on later newly-arriving tasks, too.
	 */
	private int lastFreeWorkers;

	private final ConnectionSet owners;
	private IConnectionListener listener;

	private static Thread serverThread;

	/** Indicates whether this task is running or not. */
	protected boolean shouldContinue = true;

	ServerTask(JServer cont, int port)
	throws IOException
	{
		super(cont);

		taskRunner = taskCreator.getTaskRunner("reader");
		this.port = port;

		// Record the max connection count.
		//
		// A watcher thread is started later to periodically audit the
		// activity in order to "reap" worker threads from applications
		// which have dropped threads.  Thus, we need to subtract one
		// worker off so that one can become available when the watcher
		// subsequently culls hung threads.
		maxClients = ((WorkerPool) taskRunner).getMaxTasks();

		// The set is sized to the reader pool's full capacity, before maxClients is reduced for
		// the watcher below.
		readers = new TaskSet(maxClients);

		try
		{
			WorkerPoolConfig conf = new WorkerPoolConfig("calc");
			userCalcTaskRunner = conf.createWorkerPool();
		}
		catch(ConfigException e)
		{
			// Can't read "calc" config, so reuse the reader pool to
			// perform calculations:
			userCalcTaskRunner = taskRunner;
		}

		// Each pool bound can be overridden with a system property, e.g. -Dpeertask.max=100;
		// without one the defaults shown apply.
		peerCalcTaskRunner = new WorkerPool(Integer.getInteger("peertask.min",2).intValue(),
						Integer.getInteger("peertask.max",300).intValue(),
						Integer.getInteger("peertask.minfree",1).intValue(),
						Integer.getInteger("peertask.maxfree",50).intValue(),
						Integer.getInteger("peertask.initial",2).intValue(),
						"calc-peer");

		// calculate table of worker pools for soap
		runnerTable = new Hashtable();
		runnerTable.put("USER", userCalcTaskRunner);
		runnerTable.put("PEER", peerCalcTaskRunner);
		// SOAP pools are added after USER and PEER, so a SOAP entry with the same key replaces
		// them.
		configSoapWorkerPools();

		// Put after the SOAP setup so that "unknown" always maps to the peer pool.
		runnerTable.put("unknown", peerCalcTaskRunner);

		if (ServerPolicy.getServerPolicy().getAuditInterval() > 0)
		{
			watcher = new WatcherTask(this);
			taskRunner.runTask(watcher, "Watcher", true);

			// Holds back one reader worker so that, once the watcher culls hung readers, a worker
			// can become free again.
			--maxClients;
			watcher.watchTasks(readers);
		} // if

		owners = new ConnectionSet();
	}

	public final void setListener(IConnectionListener listen)
	{
		listener = listen;
	} // setListener()

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());

		if (readers.size() > 0)
		{
			sb.append('\n');

			// The size check above runs outside the lock, so a reader may go away before the loop
			// runs; the loop still sees a consistent set.
			synchronized(readers)
			{
				sb.append(readers.toString());
				for (Iterator i = readers.iterator(); i.hasNext();)
				{
					Task t = (Task)i.next();
					sb.append(t.toString());
				} // for
			} // sync
		} // if

		return sb.toString();
	} // toString()

	/**
	 * Passes the exception on to the task creator for recovery.
	 */
	@Override public void catchException(Throwable t)
	{
		super.catchException(t);
	} // catchException()

	/**
	 * Stops the ServerTask and starts shutting down the server.
	 */
	@Override
	public void stop(int type)
	{
		// Sort of a nonblocking reenterant call, like DCE uses.
		// Super Kludgy!
		if (!shouldRun)
			return;

		shouldRun = false;
		shouldContinue = false;

		if (watcher != null)
			watcher.stop(STOPTYPE_IMMEDIATE);
		watcher = null;

		// this will cause the accept call to unblock and throw a
		// SocketException so that we can clean up gracefully.
		try { serverSocket.close(); }
		catch (IOException e) { /* Terminating, anyway */ }

		// now let's take care of our readers
		synchronized(readers)
		{
			for (Iterator i = readers.iterator(); i.hasNext();)
			{
				Task t = (Task)i.next();

				// passes this notify to them and hopefully go away...
				t.stop(type);
			} // for
		} // sync
	} // stop()

	public void fireEvent(int command, Object owner)
	{
		// The low byte holds the event code: 1 adds the owner and 2 removes it. Code 3 only passes
		// the Task cast and changes no set.
		if ((command & 0xff) == 1 ||
		(command & 0xff) == 3)
		{
			Task task = null;

			try
			{
				task = (Task)owner;

				if ((command & 0xff) == 1)
				{
					synchronized(readers)
					{
						readers.add(task);
					} // sync
				} // if
			}
			catch (ClassCastException e) { /* Do nothing */ }
		}

		// An owner that is not an IEnvelopeConnectOwner stops here, so the listener never hears
		// about it.
		IEnvelopeConnectOwner eco = null;

		try
		{
			eco = (IEnvelopeConnectOwner)owner;

			if ((command & 0xff) == 1)
			{
				synchronized (owners)
				{
					owners.put(eco.getId(),eco);
				} // sync
			}
			else if ((command & 0xff) == 2)
			{
				synchronized (owners)
				{
					owners.remove(eco.getId());
				} // sync
			} // if
		}
		catch (ClassCastException e) { return; }

		if (listener != null)
			listener.fireEvent(command,owner);
	} // fireEvent()

	public boolean shouldContinue()
	{
		return shouldContinue;
	} // shouldContinue()

	/**
	 * Part of the ITaskCreator interface.  Used to clean up after a reader
	 * task that has completed and its thread has terminated.
	 */
	public void taskEnded(ITask task)
	{
		boolean isOwner = false;

		synchronized(readers)
		{
			readers.remove(task);

			// Wakes cleanupTask, which waits on readers until the set is empty during shutdown.
			if (!shouldRun && readers.isEmpty())
				readers.notify();
		} // sync

		IEnvelopeConnectOwner eco = null;

		try
		{
			eco = (IEnvelopeConnectOwner)task;

			synchronized(owners)
			{
				if (owners.remove(eco.getId()) != null)
					isOwner = true;
			} // sync
		}
		catch (ClassCastException e) { /* do nothing */ }

		try
		{
			// Tasks that own a connection set also release every connection in it; virtual
			// connections are closed while the owners lock is held.
			IConnectionSet coset = ((IConnectionSetOwner)task).getConnectionOwners();

			if (coset != null && !coset.isEmpty())
			{
				for (Iterator i = coset.iterator();i.hasNext();)
				{
					eco = (IEnvelopeConnectOwner)i.next();
					IEnvelopeVirtualConnectOwner owner;
					boolean returnVal = false;

					synchronized(owners)
					{
						if (owners.remove(eco.getId()) != null)
							returnVal = true;

						// why not check for inheritance rather than rely on the exception?
						try
						{
							owner = (IEnvelopeVirtualConnectOwner)eco;
							owner.closeVirtual();
						}
						catch (ClassCastException e)
						{
							// Do nothing.
						} // try
					} // sync

					if (returnVal == true && listener != null)
						listener.fireEvent(2,eco);
				} // for
			} // if
		}
		catch (ClassCastException e) { /* do nothing */ }

		if (listener != null && isOwner == true)
		{
			listener.fireEvent(2, (IEnvelopeConnectOwner)task);
		} // if
	} // taskEnded()

	/**
	 * Part of the ITaskCreator interface.  Used to recover from unexpected
	 * exceptions.
	 */
	public void exceptionRecovery(ITask task, Throwable t)
	{
		// The watcher should terminate itself when the server terminates.
		// If that failed, we can only commit seppuku ;-)
		if (task == watcher)
			return;

		// Else just decrement from our counter.
		// Perhaps if this happens for some reason and nothing else
		// seems to be going, we should have the server stop.
		// Well, we can worry about that detection later.
		taskEnded(task);
	} // exceptionRecovery()

	/**
	 * Part of the ITaskCreator interface.  Allows different tasks access to
	 * ITaskRunner, so that we "could" differ them.
	 */
	// Note:  Why don't we just create a soap pool under buttonbox, and
	// have SOAPTask create a Connectfactory like CommChannel does with
	// the user info
	public final ITaskRunner getTaskRunner(String forThis)
	{
		// Any key that is not in the table, including null, falls back to the peer pool.
		ITaskRunner taskRunner = (ITaskRunner)runnerTable.get(forThis);
		if (taskRunner == null)
		{
			taskRunner = peerCalcTaskRunner;
		} // if
		return taskRunner;
	} // getTaskRunner()

	public final ITaskSet getActiveTasks()
	{
		return readers;
	} // getActiveTasks()

	public IConnectionSet getConnectionOwners()
	{
		return owners;
	} // getConnectionOwners()

	public static Thread getThread()
	{
		return serverThread;
	} // getThread()

	/**
	 * Part of the ITask interface.
	 */
	@Override
	protected void runTask()
	{
		try
		{
			Socket socket;

			// Stored in a static field, so getThread always returns the thread of the most
			// recently run server task.
			serverThread = Thread.currentThread();

			try
			{
				createServerSocket(port);
			}
			catch (IOException e)
			{
				// Consider a failure to create the server socket to be a
				// fatal error since it's sort of essential to its operation.
				shouldContinue = false;
				throw new JServerError(e,true,true);
			} // try

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

			PeerMonitor.informAcceptingConnections();

			// Test if shouldRun is turned off.  We do this so that there
			// isn't any conflict with thread cleanup.
			while (shouldRun == true)
			{
				socket = null;

				try
				{
					socket = serverSocket.accept();
				}
				catch (java.io.IOException e)
				{
					// When shouldRun is false, stop() closed the socket on purpose, so the loop
					// just breaks without logging.
					if (shouldRun == true)
					{
						ServerLogPolicy.POLICY.unexpectedServerSocketError(e);

						// Try to recreate the server socket.
						try { serverSocket.close(); }
						catch (java.io.IOException ex) { /* No code */ }

						try
						{
							createServerSocket(port);
							// The new socket is in place, so accept again and skip handling this
							// failed round.
							continue;
						}
						catch (java.io.IOException ex)
						{
							// Unable to recreate the server socket, so
							// stop the user entry.
							ServerLogPolicy.POLICY.fatalServerSocketError(ex);

							if (watcher != null)
								watcher.stop(STOPTYPE_IMMEDIATE);

							shouldRun = false;
						} // try
					} // if

					break;
				} // try

				// Log the accepted peer connection.
				ServerLogPolicy.POLICY.peerConnectionAccept(socket.getInetAddress());

				int count = 0;

				// With no watcher, hung readers are only found here, and only when the reader
				// limit has been reached.
				if (watcher == null)
				{
					if (readers.size() >= maxClients)
						count = auditReaders();
				} // if

				// Accept the connection only when there is room, or when the audit just found at
				// least one hung reader.
				if (!(readers.size() < maxClients || count > 0))
				{
					// Close this incoming connection since the server is
					// busy.  Note that the client will be expecting a line
					// of info two lines info (vision and cgistring), so
					// I'm not sure that this will actually be read. :-)
					// What I do know is that this won't close the entire
					// app!  This applies to mainly applet and more importantly,
					// tfnlaunch http(s) connections
					try { socket.close(); }
					catch (java.io.IOException e2) { /* do nothing */ }
				}
				else {

					// get replicationmanager associated with this instance for its retryList to gain access to its context (if ldap).
					ConnectFactory connectFactory;
					IReplicationManager repmgr = ReplicationManager.getInstance();
					try {
						// Any failure while setting up the replication manager leaves repmgr null,
						// and the ConnectFactory is still built.
						if (repmgr == null)
						// this case should not occur as the repl facility is initialized earlier in jserverinit
						// however in the case where the server is not configured, a replication manager will return out
							repmgr = ReplicationManager.getInstance(ServerPolicy.getServerPolicy().getServerConfig().getTFNProperties());
					} catch (Exception npe) {
						repmgr = null;
					}

					connectFactory = new ConnectFactory(socket, repmgr);

					ReaderTask reader = new ReaderTask(this, connectFactory);
					reader.setListener(this);

					String host = socket.getInetAddress().getHostName();

					// Need to constrain new connection attempts when thread usage becomes close
					// to maxThreads.

					int running = ((WorkerPool)taskRunner).numWorkersActive();
					int max = ((WorkerPool)taskRunner).getMaxTasks();
					int free = max - running;

					// Example: with max 100 and 95 active, free is 5, which is under leeway 10, so
					// the reader is throttled.
					if (free < leeway)
					{
						// Only log if the free workers is less than the last logged...
						if (free < lastFreeWorkers)
						{
							ServerLogPolicy.POLICY.fewConnectionWorkersLeft(max,leeway,free);
						}

						reader.setThrottled();
					}

					lastFreeWorkers = free;

					// The watcher also takes a worker from this pool, so the free count above
					// includes it among the active workers.
					taskRunner.runTask(reader, host, true);
				} // if                                                  *** END ELSE STMT
			} // while
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			cleanupTask();
		}
		catch (Exception e)
		{
			// Consider an unknown exception to be a fatal error since
			// a lot of the operation of this thread is essential to
			// its operation.
			shouldContinue = false;
			throw new JServerError(e,true,true);
		} // try
	} // run()

	/**
	* Establish the server socket
	*/
	private void createServerSocket(int port)
	throws IOException
	{
		try
		{
			// Obtain the set of addresses we should be binding to.
			InetAddress[] addr = ServerPolicy.getServerPolicy().getPeerBindAddresses();
			// Create the server socket at the new port.
			serverSocket = new MultiServerSocket(port, 50, addr, "JServer socket", new BufferedServerSocketFactory());
		}
		catch (ConfigException e)
		{
			// Consider failure to obtain the list of addresses we should
			// be binding to as a fatal error since the TTA Server can't
			// operate without it succeeding.
			shouldContinue = false;
			throw new JServerError(e,true,false);
		} // try
	} // createServerSocket()

	/**
	 * Audits the running (or blocked) tasks to see if any are hung.
	 * @return The number hung.
	 */
	private int auditReaders()
	{
		IAuditingTask task = null;
		int hung = 0;
		TaskSet set;

		synchronized(readers)
		{
			// Audits a copy made under the lock, so readers can be added or removed while the
			// audit runs.
			set = (TaskSet)readers.clone();
		}

		for (Iterator i = set.iterator(); i.hasNext();)
		{
			task = (IAuditingTask)i.next();

			if (task.auditTask())
			{
				++hung;
			}
		} // for

		return hung;
	} // auditReaders()

	/**
	 * Used before the server stops to clean up the threads we've launched but
	 * haven't finished yet.
	 */
	private void cleanupTask()
	{
		// Wait for all readers to finish.
		synchronized(readers)
		{
			while(!readers.isEmpty())
			{
				//shouldRun is false if server is going down.
				try { readers.wait(60000); }
				catch(InterruptedException e) { /* We'll loop */ }

				// periodically check if there are any hung
				// readers if the server is still running
				if (!readers.isEmpty()) auditReaders();
			} // while
		} // sync
	} // cleanupTask()

	/**
	 * Adds the configured SOAP worker pools to the runner table.
	 */
	private void configSoapWorkerPools()
	{
		SOAPWorkerPoolConfig.initSOAPWorkerPoolConfig(runnerTable);
	}


	public static void writeDiagnostic(Writer out)
	{
		PrintWriter pw = new PrintWriter(out);

		ServerTask task = JServer.getServerTask();

		if (task == null)
			pw.println("<h3>[No ServerTask]</h3>");
		else
			task.writeDiagnosticImpl(pw);

		pw.flush();

		return;
	} // writeDiagnostic()

	void writeDiagnosticImpl(PrintWriter out)
	{
		out.println("<h3>Reader Tasks</h3>");

		// Iterates while holding the readers lock, and every entry must be a ReaderTask.
		synchronized(readers)
		{
			Iterator it = readers.iterator();

			out.println("<ul>");

			while (it.hasNext())
			{
				out.println("<li>");
				ReaderTask r = (ReaderTask)it.next();
				out.println(r.toString(true));
				out.println("</li>");
			} // while

			out.println("</ul>");
		} // sync

		return;
	} // writeDiagnosticImpl()
} // ServerTask
