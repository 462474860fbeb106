package com.jalnotor.tta.server.server.mupp;

import com.jalnotor.cid.common.IntHashtable;
import com.jalnotor.cid.genstruct.TvStructList;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.common.connection.mupp.MuppClientConnect;
import com.jalnotor.tta.common.connection.mupp.XMuppMessage;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.common.mupp.MuppMessage;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.EnvelopeConnect;
import com.jalnotor.tta.server.server.IEnvelopeConnect;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.server.TaskFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;

/**
 * Handles reading and writing to connections.
 *
 */

public class MuppCalcTask extends CalcTask {
	
	private final MuppLogPolicy log = MuppLogPolicy.POLICY;

	private RawClientConnect rawConnect;
	
	private IReplicationManager manager;
	private IEnvelopeConnectOwner owner;	
	
	private IntHashtable contextTable;

	/**
	 * Constructor
	 * @param owner The ITaskCreator that creates this ITask.
	 */
	
	public MuppCalcTask(ITaskCreator owner, IEnvelopeConnectOwner eOwner, RawClientConnect rConnect, 
			IReplicationManager manager, IntHashtable contexts) {
		super(owner);
		
		this.owner = eOwner;
		this.rawConnect = rConnect;
		this.manager = manager;
		this.contextTable = contexts;
	}
		
	/**
	 * The task's type.
	 */

	@Override
	public String getType() { return "USER"; }
	
	/**
	 * A MuppMessage carries a list of MuppIds that share the same command. The command is
	 * processed for each MuppId in turn; the result of the last one is returned.
	 *
	 */
	
	@Override
	public Envelope processEnvelope(Envelope envelope) throws IOException {		
		XMuppMessage xmm = null;
		Envelope result = null;
		
		try {
			// The envelope must carry an XMuppMessage; anything else is reported as an
			// IOException.
			xmm = (XMuppMessage)envelope.getMessage();
		} catch (ClassCastException cce) {
			throw new IOException("Not a MUPP message");
		}
		
		TvStructList ids = xmm.ids(); 
		Enumeration myEnum = ids.enumerator();
		
		// Every id in the message gets the same command, and result keeps only the last handler's
		// return value.
		while (myEnum.hasMoreElements()) {
			MuppID mid = (MuppID)myEnum.nextElement();
			try {
				// 1 = open, 2 = data, 3 = close, 4 = reconnect
				switch (xmm.command()) {
					case 1 :
						result = processOpen(mid, envelope);
						break;
					case 2 :
						result = processData(mid, envelope);
						break;
					case 3 :
						result = processClose(mid, envelope);
						break;
					case 4 :
						result = processReconnect(mid, envelope);
						break;
					default:
						log.muppUnknownCommand();
				}
			} catch (IOException ioe) {
				// An IOException on one channel goes to that channel's context for recovery so the
				// remaining ids are still processed; with no context it is dropped.
				MuppClientContext context = (MuppClientContext)contextTable.get(mid.id());
				if (null != context) context.exceptionRecovery(this, ioe);
			}
		}
		
		return result;
	}	
	
	/**
	 * Parses an incoming MUPP OPEN request and creates the context for the channel.
	 * Unsupported protocol types are logged.
	 * 
	 * @param channelID  MuppChannelID contained in the MUPP message.
	 * @param envelope   Envelope containing the MUPP message.
	 * @return
	 * @throws IOException
	 */

	protected Envelope processOpen(MuppID channelID, Envelope envelope) throws IOException {		
		XMuppMessage xmm = null;
		
		try {
			xmm = (XMuppMessage)envelope.getMessage();
		} catch (ClassCastException cce) {
			throw new IOException("Not a MUPP message");
		}
		
		// Unrecognised protocol types are only logged; the channel is still opened with them.
		if (xmm.protocol_type() == 1145131841 ||
			xmm.protocol_type() == 1346978135 ||
			xmm.protocol_type() == 1414745936) {
			
		} else {
			log.muppUnsupportedProtocol(xmm.protocol_type());
		}
		
		int ip = xmm.ip();
		short port = xmm.port();
		
		// The 32-bit address is turned into dotted text first so getByName parses it without a DNS
		// lookup.
		InetAddress address = InetAddress.getByName( intToIP( ip) );
		
		final int nextInteger = getNextId();
		
		log.muppOpenRequest(channelID.id(), address, Integer.valueOf(port), nextInteger);

		MuppClientConnect clientConnect = new MuppClientConnect( rawConnect.getSocket(), address, port, channelID);
		final MuppClientContext context = new MuppClientContext( clientConnect, nextInteger, channelID, manager, owner);
		
		// Connect context to the global listener
		IConnectionListener listener= (IConnectionListener)owner;
		context.setListener(listener);				
		
		// Registered before initialise() runs, so a data message arriving meanwhile finds a
		// context that may not yet have its connection or task factory.
		contextTable.put(channelID.id(), context);
		
		// The protocol type is fed into the connection as its first four bytes, least significant first.
		byte[] b = new byte[4];
		b[3] = (byte)( (xmm.protocol_type() & 0xFF000000) >>> 24 );
		b[2] = (byte)( (xmm.protocol_type() & 0x00FF0000) >>> 16 );
		b[1] = (byte)( (xmm.protocol_type() & 0x0000FF00) >>> 8 );
		b[0] = (byte)(xmm.protocol_type() & 0x000000FF);
		// This is placed ahead of any client data so the connection factory can choose the
		// connection type from the first four bytes.
		clientConnect.addData( xmm.getSequenceNumber(channelID), b);
		
		// Construct the connection of the requested type and return the appropriate response.
		
		log.muppContextInitialise(channelID.id());
		
		context.initialise();
		
		// Cast relies on the connection built by initialise() using
		// EnvelopeConnect.ConnectContext.
		EnvelopeConnect.ConnectContext ccontext = (EnvelopeConnect.ConnectContext)context.getEnvelopeConnect().getContext();
		ccontext.setOwnerConnectionId(context.getOwner().getId());
		log.muppConnectionOwner(channelID.id(), nextInteger, context.getOwner().getId());
		
		// 1 = connection opened
		if (listener != null) listener.fireEvent(1, context);
		
		// The response is sent only after the context is registered, initialised and its open
		// event fired.
		SendMuppResponse(channelID, (byte)2);

		// Connections will just create contexts, not generate responses.
		return null;
	}	
	
	/**
	 * Principally this is here to enable the notion that connections will just create contexts, not 
	 * generate responses.
	 * 
	 * @param channelID
	 * @param envelope
	 * @return
	 * @throws IOException
	 */

	protected Envelope processClose(MuppID channelID, Envelope envelope) throws IOException {
		XMuppMessage xmm = null;
		
		try {
			xmm = (XMuppMessage)envelope.getMessage();
		} catch (ClassCastException cce) {
			throw new IOException("Not a MUPP message");
		}
		
		log.muppCloseRequest(channelID.id());
		
		MuppClientContext context = (MuppClientContext)contextTable.get(channelID.id());
		
		if (null == context) {
			log.muppCloseNoContext(channelID.id());
			return null;
		}
		
		synchronized(context) {
			// Removal inside the lock means only the call that actually removed the context closes
			// it and fires the close event, even if two closes race.
			boolean removed = (null != contextTable.remove(channelID.id()));
			
			if (removed) {
				context.closeVirtual();
				// 2 = connection closed
				context.getListener().fireEvent(2, context);
			}
		}	
		
		// Whether it pre-existed - does not matter.
		return null;
	}
	
	/**
	 * Feeds the data to the channel's connection, then runs a task for each envelope that
	 * can be read from it.
	 * 
	 * @param channelID
	 * @param envelope
	 * @return
	 * @throws IOException
	 */
	
	protected Envelope processData(MuppID channelID, Envelope envelope) throws IOException {
		XMuppMessage xmm = null;
		
		try {
			xmm = (XMuppMessage)envelope.getMessage();
		} catch (ClassCastException cce) {
			throw new IOException("Not a MUPP message");
		}
				
		log.muppDataRequest(channelID.id());
		
		MuppClientContext context = (MuppClientContext)contextTable.get(channelID.id());
		
		if (null == context) {
			log.muppDataDropped(channelID.id());
			return null;
		}
		
		MuppClientConnect muppConnect = context.getClientConnect();
		IEnvelopeConnect eConnect = context.getEnvelopeConnect();
		
		// Data is queued by sequence number before the lock, so data can still be added while
		// another thread reads.
		muppConnect.addData( xmm.getSequenceNumber(channelID), xmm.data().getData());
		
		// Here we do the synchronization around context. Might as well just sync around the context for everything. Keep it simple.
		Envelope env = null;
		
		synchronized(context) {
			// No way to lock against several threads calling this simultaneously now, except via synchronized context.
			if ( 0 == muppConnect.available()) return null;
			
			// Checked and set under the context lock so negotiation runs only once per channel.
			if ( ! context.isNegotiated() ) {
				log.muppNegotiatingConnection(channelID.id());
				eConnect.negotiate(isThrottled);
				context.negotiated();
			}
		}
		
		// Reads envelopes until no data remains or a read returns null, running each as a task on
		// this thread.
		while (true) {
			try {
				synchronized(context) {
					// Each read holds the context lock, but the task runs outside it, so another
					// thread can read the next envelope meanwhile.
					if ( 0 == muppConnect.available()) return null;
					
					env = eConnect.read();
					if (null == env) return null;
				}
			} catch (IOException ioe) {
				throw ioe;
			}
			
			CalcTask task = null;	 
			TaskFactory tfactory = context.getTaskFactory();
			// The factory is shared by callers on the context, so getTask and returnTask are both
			// done under its lock.
			synchronized(tfactory) {
				task = (CalcTask)tfactory.getTask();		
			}
			
			task.setEnvelope(env);
			task.setThrottled(isThrottled);
			try {
				task.runTask();
			} finally {
				// Returns the task to the factory for reuse, even if runTask throws.
				context.taskEnded(task);
			}
		}	
	}
	
	protected Envelope processReconnect(MuppID channelID, Envelope envelope) throws IOException {
		XMuppMessage xmm = null;
		
		try {
			xmm = (XMuppMessage)envelope.getMessage();
		} catch (ClassCastException cce) {
			throw new IOException("Not a MUPP message");
		}	
	
		// Reconnection is not supported.
		
		return null;
	}		
	
	protected String intToIP(int addr) {
		StringBuilder sb = new StringBuilder();
		sb.append( ( addr >> 24 ) & 0xFF ).append(".");
		sb.append( ( addr >> 16 ) & 0xFF ).append(".");
		sb.append( ( addr >> 8 ) & 0xFF ).append(".");
		sb.append( addr & 0xFF);
    	return sb.toString();
    }		
	
	/*
	 * Sends a MUPP response carrying the given result for a single channel.
	 */
	
	void SendMuppResponse(MuppID muppId, byte uppResult) throws IOException {
		MuppMessage msg = new MuppMessage();
		msg.command((byte) 0);
		// The id is passed to the constructor and then added again; the length sent is whatever
		// ids.length() reports.
		TvStructList ids = new TvStructList(muppId);
		ids.add(muppId);
		msg.ids(ids);
		msg.ids_length((short) ids.length());
		msg.result(uppResult);
 
		OutputStream os = rawConnect.getSocket().getOutputStream();
		
		
		// Several channels share one socket, so writes are locked on the stream to keep messages
		// from interleaving.
		synchronized(os) {
			os.write(msg.getData());
		}	
	}	
}
