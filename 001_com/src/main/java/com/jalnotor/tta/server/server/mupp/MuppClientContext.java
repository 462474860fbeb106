package com.jalnotor.tta.server.server.mupp;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.common.connection.mupp.MuppClientConnect;
import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.server.ConnectFactory;
import com.jalnotor.tta.server.server.IEnvelopeConnect;
import com.jalnotor.tta.server.server.IEnvelopeConnectContext;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.IEnvelopeVirtualConnectOwner;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.server.ITaskSet;
import com.jalnotor.tta.server.server.Task;
import com.jalnotor.tta.server.server.TaskFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Rather than one context tied to a specific Raw type, this is intended for clients that
 * decide at runtime what information to send back and forth. Eg HTTP request, BroadCalls 
 * & Responses.
 * 
 *
 */
public class MuppClientContext implements IEnvelopeVirtualConnectOwner, ITaskCreator {
	
	/**
	 * Null until initialise(); methods that use it before then throw NullPointerException.
	 */
	private IEnvelopeConnect envelopeConnect;
	private MuppClientConnect rawConnect;
	
	private int connectId;
	/**
	 * Null until initialise(); taskEnded and getActiveTasks lock or call on it and throw before
	 * then.
	 */
	private TaskFactory taskFactory;
	private MuppID id;
	
	private IReplicationManager manager;
	/**
	 * Null until setListener is called; MuppCalcTask sets it before initialise and calls it on
	 * close.
	 */
	private IConnectionListener listener;
	
	/*
	 * Tracks whether the connection has been closed.
	 */
	
	private boolean isOpen;	
	
	/*
	 * The only way to get this member set to true is to call the initialise() method.
	 */
	
	private boolean isInited;	
	
	/*
	 * MUPP has concept of a stateful connection so negotiation may be per Mupp-open.
	 */
	
	private boolean isNegotiated;
	
	private IEnvelopeConnectOwner realOwner;
		
	/**
	 * 
	 * @param rawConnect
	 * @param connectId
	 * @param id  For MUPP stream the MUPP channel.
	 * @param manager
	 * @param realOwner
	 */
	
	public MuppClientContext(final MuppClientConnect rawConnect, final int connectId, final MuppID id,
			final IReplicationManager manager, final IEnvelopeConnectOwner realOwner) {
		this.rawConnect = rawConnect;
		this.connectId = connectId;
		this.id = id;
		this.manager = manager;
		this.isOpen = true;
		this.realOwner = realOwner;		
	}
	
	/**
	 * This is the point at which the ConnectFactory creates the implementation desired. It does not currently 
	 * handle protocol negotiation.
	 * @throws IOException
	 */
	
	public void initialise() throws IOException {
		final ConnectFactory connectFactory = new ConnectFactory(rawConnect, manager);
		// This context is both the connection owner and task creator for the new connection.
		envelopeConnect = connectFactory.getConnection(this, this);
		// Caps tasks at the server policy's maximum processed requests.
		taskFactory = new TaskFactory(connectFactory.getCalcTask(this, this),
				ServerPolicy.getServerPolicy().getMaxProcessedRequests());
		isInited = true;
	}		
	
	public boolean isNegotiated() { return isNegotiated; }
	/**
	 * One-way flag; nothing here clears it, so negotiation happens once per context.
	 */
	public void negotiated() { isNegotiated = true; }

	/**
	 * Returns the connection created by initialise(), or null before that.
	 */
	
	public IEnvelopeConnect getEnvelopeConnect() throws IOException {
		return envelopeConnect;
	}
	
	/**
	 * Returns the task factory created by initialise(), or null before that.
	 */
	
	public TaskFactory getTaskFactory() throws IOException {
		return taskFactory;
	}
	
	public MuppID getMuppID() { return id; }
	public MuppClientConnect getClientConnect() { return rawConnect; }
	
	/**
	 * Has the initialise() method been called?
	 * @return true if the method has been called.
	 */
	
	public boolean isInitialised() { return isInited; }
	
	/**
	 * Marks the context closed before closing the connection, so isClosed reports true even if
	 * close fails.
	 */
	@Override
	public void closeConnection() { 
		isOpen = false;
		envelopeConnect.close();
	}

	@Override
	public IEnvelopeConnectContext getConnectionContext() { 
		return envelopeConnect.getContext();
	}

	@Override
	public IConnectionListener getListener() {
		return listener; 
	}

	@Override
	public void setListener(final IConnectionListener iconnectionlistener) {
		this.listener = iconnectionlistener;
	}

	@Override
	public boolean isClosed() { return !isOpen; }

	@Override
	public InetAddress getRemoteIP() { return envelopeConnect.getRemoteIP(); }

	@Override
	public InetAddress getLocalIP() { return envelopeConnect.getLocalIP(); }

	@Override
	public int getId() { return connectId; }
	
	@Override
	public IEnvelopeConnectOwner getOwner() { return realOwner; }
	
	/**
	 * Called when the client has closed the channel. Marks the end of the incoming data and
	 * closes the envelope connection, ignoring any I/O errors.
	 */
	
	@Override
	public void closeVirtual() {
		try {
			// End of input is marked before closing so a reader sees the stream end rather than
			// waiting for more data.
			getClientConnect().eof();
		} catch (IOException ioe) {}
		
		isOpen = false;
		try {
			getEnvelopeConnect().close();
		} catch (IOException ioe) {}
	}
	
	@Override
	public void exceptionRecovery(ITask caller, Throwable failure) {
		MuppLogPolicy.POLICY.muppExceptionRecovery(id.id(), failure);
		
		// With no task the whole channel is closed; with a task only that task is returned for
		// reuse and the connection stays open.
		if (null == caller) {
			// No task to recover, so close the connection.
			isOpen = false;
			envelopeConnect.close();			
		} else {
			taskEnded(caller);
		}
	}
	
	/** 
	 * Implementation of the ITaskCreator interface, providing access to runnable scaffolding that drives
	 * concurrent read & write processing of connections.
	 */
	
	@Override
	public ITaskSet getActiveTasks() { return taskFactory.getActiveTasks(); }

	@Override
	public ITaskRunner getTaskRunner(String name) {
		// Always null; this context runs tasks on the caller's thread through MuppCalcTask and has
		// no runner of its own.
		return null;
	}

	/*
	 * In this particular implementation, the task is no longer used so it is returned to the TaskFactory
	 * so that it can be re used at some point in the future.
	 */
	
	@Override
	public void taskEnded(ITask task) {
		synchronized(taskFactory) {
			// A null task is ignored, so callers may pass a task that was never created.
			if (task != null) taskFactory.returnTask((Task)task);
		}
	}
}
