package com.jalnotor.tta.common.connection;

import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.common.connection.raw.IRawMessageWriter;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class handles the communication between the server and the client.
 * It only handles reads and writes. Reconnection should be handled by children of this class.
 *
 */
public abstract class MessageConnect
{
    /**
     * Wraps around the raw IRawConnectContext class
     */
    public static class ConnectContext
        implements IMessageConnectContext
    {
        /**
         * The counters are not synchronized, so concurrent reads or writes may lose increments.
         */
        protected int numWrite;
        protected int numRead;
        
        private IRawConnectContext subContext;
                
        ConnectContext(IRawConnectContext subContext)
        {
            this.subContext = subContext;
        }
        
       /**
         * Returns a string representation of the context object.
         */
        public String toString() 
        {
            StringBuilder strVal = new StringBuilder();
            
            strVal.append( subContext.toString());
            strVal.append(" | numRead=");
            strVal.append(numRead);
            strVal.append(" | numWrite="); 
            strVal.append(numWrite);
            
            return strVal.toString();
        }
        
        public final void notifyRead()
        {
            numRead++;
        }
        
        public final void notifyWrite()
        {
            numWrite++;
        }
        
        /* (non-Javadoc)
         * @see com.jalnotor.tta.common.connection.IMessageConnectContext#getNumWrite()
         */
        public int getNumWrite()
        {
            return numWrite;
        }

        /* (non-Javadoc)
         * @see com.jalnotor.tta.common.connection.IMessageConnectContext#getNumRead()
         */
        public int getNumRead()
        {
            return numRead;
        }

        /* (non-Javadoc)
         * @see com.jalnotor.tta.common.connection.IMessageConnectContext#getSubContext()
         */
        public IRawConnectContext getSubContext()
        {
            return subContext;
        }
    }
    
    
    protected RawConnect connect;
    
    protected ConnectContext connectContext;

    protected MessageConnect()
    {
        // for sub classes that set up their own connection
    }

    protected MessageConnect( RawConnect connect)
    {
        this.connect = connect;
        connectContext = new ConnectContext( connect.getContext());
    }
    
    /**
     * Reads the next message from the connection.
     * 
     * @return the message read
     * @throws IOException
     */
    public abstract IMessage read() throws IOException;
    
    public void write(IMessage message) 
    	throws IOException                
    {
    	// A message that can write itself is handed to the raw writer; any other message is sent
    	// as its first getLength() bytes.
    	if( message instanceof IRawMessageWriter )
    	{
    		connect.write((IRawMessageWriter) message);
    	}
    	else
    	{
    		connect.write(message.getBytes(), 0, message.getLength());
    	}
    	// Counted only after the write returns without throwing, so failed writes are not counted.
    	connectContext.notifyWrite();
    }
       
    public final void flush() 
		throws IOException
	{
		connect.flush();	
	}
    
	public void close()
		throws IOException
	{
		connect.close();
	}
    
    public final IMessageConnectContext getContext()
    {
        return connectContext;
    }
    
    
    public InetAddress getRemoteAddress() 
    {
        return connect.getRemoteAddress();
    }
    
    
    public InetAddress getLocalAddress()
    {
        return connect.getLocalAddress();
    }
    
    public Socket getSocket() 
    {
    	return connect.getSocket();
    }
}
