/*
 * Pairs outgoing requests with their responses through idToSubmitter, a table keyed by transaction
 * id. Subclasses send in submitOneMessage and record the pending entry; the Reader thread started
 * by the constructor reads each message, removes the matching entry and hands it to
 * sendResponseBack. Clients call register to get a MessageAcceptor, and registered submitters are
 * told of unmatched messages, reconnections and closure. Connection events move state from READY
 * to LOST and back, and closing goes through shouldClose so the teardown in closeConnect runs
 * once.
 */
package com.jalnotor.tta.common.connection;

import com.jalnotor.tta.common.connection.raw.ConnectionException;
import com.jalnotor.tta.common.connection.raw.ConnectionLostException;
import com.jalnotor.tta.common.connection.raw.ConnectionReestablishedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Base class for submitting messages over a MessageConnect. A reader thread
 * matches incoming responses to their submitters by message id and handles
 * connection loss, re-establishment and closure.
 */
public abstract class AbstractMessageSubmit
    implements IMessageSubmitterAcceptor
{
    // Static private members
    // ----------------------
    private static final String SUBMITTER_DEREGISTERED_STR = "This submitter has been deregistered";
    private static final String CONNECTION_CLOSED_STR = "This connection has been closed";
    private static final String CONNECTION_LOST_STR = "Underlying connection lost";
    
    protected static final String SAME_ID_STR = "Another message has the same id";
    
    /**
     * Values of state: READY after construction or a re-established link, LOST after a
     * ConnectionLostException while READY, and CLOSED once shouldClose succeeds.
     */
    protected static final int READY  = 0;
	private static final int LOST     = 1;
	protected static final int CLOSED = 2;
    
    protected static final int MAX_MESSAGES    = 211;
    
    private static final int FIRST_MESSAGE_ID = 1;
    
    private static final int NUM_SUBMITTERS = 50;
	
	// used for naming reader threads
	private static int counter = 0;
    
    // Subclass definitions
    // --------------------
    protected static class ConnectContext
        implements IMessageSubmitContext
    {        
        private IMessageConnectContext subContext; 
        
        ConnectContext(IMessageConnectContext contextToWrap)
        {
            subContext = contextToWrap;
        }
        
        public String toString () 
        {
            StringBuilder strVal = new StringBuilder();
            
            return strVal.toString();
        }
        
        /* (non-Javadoc)
         * @see com.jalnotor.tta.common.connection.IMessageSubmitContext#getSubContext()
         */
        public IMessageConnectContext getSubContext()
        {
            return subContext;
        }       
    }
    
    
    /**
     * Handle given to each registered submitter; it passes the connection serial id it last
     * accepted to submitOneMessage as inServerId.
     */
    protected class MessageAcceptor
        implements IMessageAcceptor
    {
        // instance variables
        // ------------------
        protected ISubmitter submitter;
		protected boolean isDeregistered;
		protected int connectionSerialId;    
        
        
        // constructors
        // ------------
        protected MessageAcceptor(ISubmitter submitArg)
        {
            submitter = submitArg;
			connectionSerialId = lastSerialId;
        }
            
        
        /* (non-Javadoc)
         * @see com.jalnotor.tta.common.connection.IMessageAcceptor#submit(com.jalnotor.tta.common.connection.IMessage)
         */
        public IMessage submit(IMessage message) throws IOException
        {
			// The flag is checked before anything is sent, so a deregistered handle fails with
			// MessageFailedException and never reaches the connection.
			if( isDeregistered )
				throw new MessageFailedException(SUBMITTER_DEREGISTERED_STR);
            
			return submitOneMessage(submitter, message, connectionSerialId);
        }


		/* (non-Javadoc)
		 * @see com.jalnotor.tta.common.connection.IMessageAcceptor#deregister()
		 */
		public void deregister()
		{
			isDeregistered = true;
			
			// Once closed, closeConnect has already emptied the list, so removal is skipped; the
			// flag above is still set.
			if (state == CLOSED)
				return;
			
			synchronized(listMessageAcceptor)
			{
				listMessageAcceptor.removeElement( this );
            }
		}
        
        public final int getNextTransactionId()
        {
        	return AbstractMessageSubmit.this.getNextTransactionId();
        }

        
		public void acceptReconnection()
		{
			// Adopts the serial id recorded by the latest re-establishment; until this is called,
			// submissions keep passing the older id.
			connectionSerialId = lastSerialId;
		}
        
        final ISubmitter getSubmitter()
        {
        	return submitter;
        }        
    }
    
    
    /**
     * @param submitter
     * @param message
     * @param inServerId the connection serial id known to the submitter
     * @return
     * @throws IOException
     */
    protected abstract IMessage submitOneMessage(ISubmitter submitter, IMessage message,
        int inServerId) throws IOException;
        
    
    protected abstract void sendResponseBack(Object userContext, IMessage response);


    /**
     * @param e
     */
    protected abstract void broadcastIOException(IOException e);


    /**
     * @param e
     */
    protected abstract void broadcastConnectionException(ConnectionException e);
    
    
    /**
     * Reads incoming messages and dispatches them to their submitters.
     */
    protected class Reader
        implements Runnable
    {        
        private boolean shouldRun = true;
        
		Thread myThread;
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
			try
			{
				// stopRunning clears shouldRun, and exceptions raised after that are not handled
				// as connection events, since they follow the deliberate close.
				while (shouldRun)
				{
					try
					{
						// Read the next message
						IMessage message = connect.read();
						Object userContext = null;
						synchronized ( idToSubmitter )
						{
							// Removing rather than reading the entry means each id is answered
							// once; a second message with the same id finds nothing and is
							// broadcast as unexpected. Keys are the decimal string of the id, so
							// entries must be stored under that same form.
							userContext = idToSubmitter.remove(Integer.toString(message.getId()));
						}
                        
						if( userContext == null)
						{	
							broadcastUnexpectedReceive(message);
							continue;
						}
                        
						sendResponseBack(userContext,message);
					}
					catch(ConnectionReestablishedException e)
					{
						if( shouldRun )
						{
							
                            recoverConnectionReestablished(e);								
						}
					}
					catch(ConnectionLostException e)
					{
						if( shouldRun )
						{
							recoverConnectionLost(e);
						}
					}
					catch (IOException e)
					{   
						// must be closed. let's close up!
						if( shouldRun )
						{
							recoverIOException(e);
						}
						// Any other IOException ends this thread; if still running it first closes
						// everything through recoverIOException.
						return;
					}
                    catch (Exception generalEx)
                    {
                        // ignore and keep reading
                    }
				}						
			}
			finally
			{
				// Clearing myThread and notifying lets a stopRunning call blocked in wait return
				// before its 2000 ms timeout.
				synchronized(this)
				{
            		myThread = null;
            		notifyAll();
				}
			}
        }
        
		public synchronized void stopRunning()
		{
			shouldRun = false;
			// The reader's own thread reaches here through recoverIOException and closeConnect; it
			// must not interrupt or wait on itself, so it only clears the flag, and run returns
			// afterwards.
			if( myThread != null && 
				myThread != Thread.currentThread() &&
				myThread.isAlive() )
			{
				myThread.interrupt();
				try
				{	
					wait(2000);
				}
				catch(Exception e)
				{
					// ignore
				}
			}
		}
    }


    // instance variables
    // ------------------
    private int nextTransactionId; 
    
        
    protected  MessageConnect connect;

	private ConnectContext connectContext;
    
    private final Vector listMessageAcceptor;
    
     /**
     * Map of request transaction id to a submitter
     */
    protected final HashMap idToSubmitter;
    
    protected int state;
    
    /**
     * Tracks the Exception the connection was left in.
     * This is for either the IOException caught which rendered the connection
     * invalid or a ConnectionLostException if the connection broke and was
     * fixed again.
     */
    protected IOException lastException;
    
    /**
     * Serial id of the latest connection event, starting at 0; recoverConnectionReestablished
     * compares against it to drop repeated notices for the same link.
     */
    protected int lastSerialId;
        
    
    private Reader reader;
    
    protected String remoteHost;
    
    
    // Constructors (and support methods)
    // ----------------------------------
    /**     
     * @param connect
     * @param numMessages
     */
    protected AbstractMessageSubmit(MessageConnect connect, int numMessages)
    {
    	this.connect = connect;
        remoteHost = connect.getRemoteAddress().getHostName();
		connectContext = new ConnectContext(connect.getContext());        
        
        listMessageAcceptor = new Vector(NUM_SUBMITTERS);
        
       
        idToSubmitter = new HashMap(numMessages);
        
        nextTransactionId = FIRST_MESSAGE_ID;
        state = READY;
        lastSerialId = 0;
        // Seeds lastException with a link-lost exception at serial -1 and status 1, so the
        // recovery methods can cast and update it while the submitter is open.
        ConnectionException tempException = new ConnectionLostException(CONNECTION_LOST_STR);
        tempException.setSerialId(lastSerialId - 1);
        tempException.setStatus(1);  // link lost
		lastException = tempException;
        
        reader = new Reader();
		StringBuilder threadName = new StringBuilder();
		threadName.append("AbstractMessageSubmit:Reader#").append(counter++).append(" [").append(remoteHost).append("]");
        reader.myThread = new Thread(reader, threadName.toString());
		reader.myThread.start();
    }
    
    
    // methods
    // -------
    public void close()
    {
        // Closing again, or after the reader has closed on an IOException, does nothing because
        // shouldClose returns false.
        if( shouldClose(new IOException(CONNECTION_CLOSED_STR)))
        	closeConnect();
	}
    
    public final IMessageSubmitContext getContext()
    {
        return connectContext;
    }
    
	/* (non-Javadoc)
	 *
	 * @see com.jalnotor.tta.common.connection.IMessageSubmitterAcceptor#register(com.jalnotor.tta.common.connection.ISubmitter)
	 */
	public IMessageAcceptor register(ISubmitter submit)
	{
        IMessageAcceptor acceptor = new MessageAcceptor(submit);
        synchronized (listMessageAcceptor)
        {
            listMessageAcceptor.addElement( acceptor );
        }
        return acceptor;
	}
	
	/**
	 * Ids start at 1 and rise by one per call across all acceptors of this instance; being
	 * synchronized, concurrent callers get distinct values until the int wraps negative after
	 * Integer.MAX_VALUE.
	 */
	protected final synchronized int getNextTransactionId()
	{
		int result;
		
		result = nextTransactionId;
		nextTransactionId++;
        
		return result;
	}  
    
    protected boolean shouldClose(IOException e)
    {
		synchronized(this)
		{
        
			// Only the first caller finds a state other than CLOSED, so only it gets true and runs
			// closeConnect; its exception becomes lastException.
			if (state == CLOSED )
				return false;
    
			state = CLOSED;
			lastException = e;
			return true;
		}
    }	
	
	protected void closeConnect()
	{
		// The reader is stopped before the connection closes so the read failure caused by the
		// close is not handled as a new connection event.
		reader.stopRunning();

		try
		{
			connect.close();
		}
		catch(IOException inorePlz) {}
		// Submitters receive the closing exception before notifyClose; only after both broadcasts
		// are the acceptor list and pending requests dropped, so those requests get no response.
		broadcastIOException(lastException);
		broadcastClose();
        
		synchronized(listMessageAcceptor)
		{
			listMessageAcceptor.removeAllElements();
		}
		synchronized(idToSubmitter)        
		{
			idToSubmitter.clear();
		}        
	}
    
    protected void broadcastUnexpectedReceive(IMessage message)
    {
    	synchronized(listMessageAcceptor)
        {
            Object[] listeners = listMessageAcceptor.toArray();
            for (int count = 0, size = listeners.length; count < size; count++)
            {
                MessageAcceptor listener = (MessageAcceptor)listeners[count];
                listener.getSubmitter().notifyUnexpectedReceive(message);
            }
        }        
	}
	
	protected void broadcastReconnection(int serialId)
    {
        synchronized(listMessageAcceptor)
        {
            for (int count = 0, size = listMessageAcceptor.size(); count < size; count++)
            {
                MessageAcceptor listener = (MessageAcceptor)listMessageAcceptor.elementAt(count);
                listener.getSubmitter().notifyReconnection(serialId);
            }
        }        
	}
    
	protected void broadcastClose()
    {
        synchronized(listMessageAcceptor)
        {
            for (int count = 0, size = listMessageAcceptor.size(); count < size; count++)
            {
                MessageAcceptor listener = (MessageAcceptor)listMessageAcceptor.elementAt(count);
                listener.getSubmitter().notifyClose();
            }
        }        
	}
	
	protected void recoverIOException(IOException e)
	{
		if (shouldClose(e))
			closeConnect();
		else
			return;
	}
	
	protected void recoverConnectionLost(ConnectionLostException e)
	{
		synchronized(this)
		{
			// Only the first loss after READY records the serial id; further losses while LOST are
			// still broadcast but leave the saved state alone.
			if (state == READY)
			{
				lastSerialId = e.getSerialId();
				((ConnectionLostException)lastException).setSerialId(lastSerialId);
				state = LOST;
			}			
		}
		// The status is set to 1 (link lost) before every listener receives it.
		e.setStatus(1);  // link lost
		broadcastConnectionException(e);				
	}
	
	protected void recoverConnectionReestablished(ConnectionReestablishedException e)
	{
		ConnectionException toReport = null;
		synchronized(this)
		{
			if( state == CLOSED )
				return;
			else if( state == READY )
			{
				// While READY, a notice for the serial id already recorded is a duplicate and is
				// dropped. Example: after a loss at serial 3, re-establishment at 4 returns to
				// READY and reports; another notice at 4 is ignored, while one at 5 reports a copy
				// with status 0.
				if( lastSerialId == e.getSerialId() )
					return;
						
				((ConnectionLostException)lastException).setSerialId(lastSerialId);
				// A clone is reported so that setting its status to 0 leaves the saved
				// lastException unchanged.
				toReport = (ConnectionException) ((ConnectionException) lastException).clone();
				toReport.setStatus( 0 );  // link ok
			}
			else
			{
				state = READY;
				toReport = (ConnectionException) lastException;
			}
			// broadcastReconnection then passes this new id, the same value acceptReconnection
			// copies into each MessageAcceptor.
			lastSerialId = e.getSerialId();
		}
		
		broadcastConnectionException(toReport);
		broadcastReconnection(lastSerialId);        
	}
}
