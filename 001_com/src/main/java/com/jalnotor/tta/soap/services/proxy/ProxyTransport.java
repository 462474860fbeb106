package com.jalnotor.tta.soap.services.proxy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * 
 * This class contains the connections to the JIDs for sending and receiving of
 * messages
 * 
 * You should only send and receive messages through a proxy transport.
 * 
 * You get the transport to the JIDs by calling
 * 
 * ProxyTransport::getInstance and then use 
 * 
 * ProxyTransport::sendMessage
 * to send a message to a JID
 * 
 */
public class ProxyTransport
{
    private static final int    DEFAULT_QUEUE_SIZE = 7;
	private static final String ACTION_PREFIX      = "http://sgd.sun.com/webservices/document/" ;
	private static final String GENERAL            = "http://sgd.sun.com/webservices/document/*";
	private static final String DEFAULT_AUTHENTICATION = "SKID";
	private static final int    CONN_ATTEMPT_DELAY = 1 * 1000;
	
	/*
	 * Each transport is against a different JID, even though the actions may 
	 * be intermixed to different providers
	 * 
	 * So create a bunch of transports and re-use them when needed
	 */
	private static final Map<String, ProxyTransport> sm_Transports = new Hashtable<String, ProxyTransport>();
	
	/*
	 * To build the 'keys' we share a buffer
	 */
    private static StringBuilder sm_KeyBuffer               = new StringBuilder();

	private static Logger        LOG                        = Logger.getLogger(ProxyTransport.class.getName());

	private int m_Port           = -1 ;
	private String m_Host = null;
	private String m_Authentication = null;

	private Map<String, ProxyConnection[]> m_Connections = new HashMap<String, ProxyConnection[]>() ;

	private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

	private CountDownLatch connAttempted = new CountDownLatch(1);

	/*
	 * Set once the scheduler thread has filled m_Connections; senders read the map only after
	 * seeing it, so they never see a map that is still being filled
	 */
	private volatile boolean m_ConnectionsReady = false;
    
    /**
     * @return The single, unique transport
     * @throws Exception If there is more than one
     */
    public static ProxyTransport getInstance() throws Exception
    {
    	// The lookup and the read of the single value happen under one lock, so a transport
    	// registered by another thread cannot change the count between the check and the read.
    	ProxyTransport transport ;

        synchronized (sm_Transports)
        {
            int size =sm_Transports.size();
        	// Zero or two or more registered transports both throw, so this overload only works
        	// once exactly one host:port pair has been requested.
        	if (size != 1)
                throw new IllegalArgumentException("Method can only be used if there is exactly one transport object.  You have " + size);

               transport = sm_Transports.values().iterator().next();
        }
        return transport ;
    }

    /**
     * @param host
     * @param port
     * @return              The transport for this JID
     * @throws Exception
     */
    public static ProxyTransport getInstance (String host, int port) throws Exception
    {
       return getInstance(host, port, DEFAULT_AUTHENTICATION);
    }
    
	/**
	 * @param host
	 * @param port
	 * @param authentication
	 * @return
	 * @throws Exception
	 */
	public static ProxyTransport getInstance(String host, int port, String authentication) throws Exception
    {
    	Object o = null ;
		
		String key = makeKey(host, port);
		
		// The check and the insert share one lock, so two callers for the same key cannot each
		// build a transport; the constructor runs while the lock is held and blocks every other
		// lookup until the first connection attempt ends.
		synchronized (sm_Transports)
		{
			ProxyTransport transport = sm_Transports.get(key);
		
			if (transport == null)
			{
				// The authentication argument only counts on first creation; later calls for the
				// same key get the existing transport whatever they pass.
				transport = new ProxyTransport(host, port, authentication);
				sm_Transports.put(key, transport);
			}
			return transport;
		}
    }

	/**
	 * We use this method to send SOAP messages via one of our ProxyConnections
	 * 
	 * @param msg           This message will be sent on one of the connections
	 * @throws IOException  If the write fails
	 */
	public void sendMessage(SoapMessage msg)
			throws IOException
	{
		sendMessage(msg, -1l);
	}
	
	/**
	 * We use this method to send SOAP messages via one of our ProxyConnections
	 * 
	 * @param msg
	 * @param timeOut
	 * @throws IOException
	 */
	public void sendMessage(SoapMessage msg, long timeOut) throws IOException
	{
		boolean sent = false;
		// Until an attempt has received init XML and filled the map, there are no connections.
		if (!m_ConnectionsReady)
		{
			throw new IOException("No connections available");
		}
		
		// Lookup order is most specific first: full action, then bean action, then the GENERAL
		// catch-all.
		ProxyConnection[] conn = m_Connections.get(msg.getFullAction()) ;
		
		if (conn == null)
		{
			conn = m_Connections.get(msg.getBeanAction()) ;
		}
		if (conn == null)
		{
			conn = m_Connections.get(GENERAL);
		}
		// The first connection whose send returns true takes the message, so traffic piles onto
		// the lower indexes until their queues fill.
		for (int i = 0 ; i < conn.length;)
		{
		   if (conn[i++].send(msg, timeOut))
		   {
			   sent = true;
			   break ;
		   }
		}
		// Reaching here means every connection for the action refused the message. The output
		// below is diagnostic only, and the caller always gets an IOException.
		if (!sent)
		{
			/*
			 * failed to get the message sent on any connection
			 */
			log("START: Too many outstanding messages");
			boolean started = false ;
	        /*
	         * dump the connections for the full action first
	         */
			conn = m_Connections.get(msg.getFullAction()) ;
	        if (conn != null)
	        {
	        	System.out.println("yes");
	        	for (int i=0; i < conn.length; ++i)
	        	{
	        		System.out.println(conn[i].toString());
	        	}
	        	started = true ;
	        }
	        else
	        {
	            System.out.println("no");
	        }
	        
	        conn = m_Connections.get(msg.getBeanAction()) ;
	        if (conn != null)
	        {
	        	System.out.println("yes");
	
	        	if (!started)
	        	{
	        		for (int i=0; i < conn.length; ++i)
		        	{
	        			System.out.println(conn[i].toString());
		        	}
	        	}
	            started = true ;
	        }
	        else
	        {
	            System.out.println("no");
	        }
	        
		  	conn = m_Connections.get(GENERAL) ;
		    if (conn != null)
		    {
		    	System.out.println("yes");
	
		    	if (!started)
		    	{
		    		for (int i=0; i < conn.length; ++i)
		        	{
		    			System.out.println(conn[i].toString());
		        	}
		        	started = true ;
		    	}
		    }
		    else
		    {
		        System.out.println("no");
		    }
		    
			log("END: Too many outstanding messages");
            throw new IOException("Too many outstanding messages: please try again later");
		}
	}
	
	/**
	 * Return a key for the specific JID for the given host/port 
	 * 
	 * @param host
	 * @param port
	 * @return
	 */
	private synchronized static String  makeKey(String host, int port)
	{
		// The shared buffer is reset on each call; the method is synchronized because concurrent
		// callers would otherwise interleave their appends.
		sm_KeyBuffer.setLength(0);
		sm_KeyBuffer.append(host);
		sm_KeyBuffer.append(":");
		sm_KeyBuffer.append(Integer.toString(port));
		return sm_KeyBuffer.toString() ;
	}
	
	/**
	 * Construct a ProxyTransport object which is a wrapper for
	 * one or more ProxyConnection(s)
	 * 
	 * @param host						IP of host
	 * @param port						IP port used by the JID
	 * @param authentication 			Authentication type 
	 * @throws IOException
	 */
	private ProxyTransport(String host, int port, String authentication) throws IOException
	{
		// Attempts repeat every CONN_ATTEMPT_DELAY ms until one receives init XML, and that
		// attempt shuts the scheduler down, or until the transport is shut down. The constructor
		// waits only for the first attempt, so it can return before any connections exist.
		Runnable attempt = this::initialiseConnections;
		m_Host = host ;
		m_Port = port ;
		m_Authentication = authentication;
		try
		{
	        service.scheduleAtFixedRate(attempt , 0, CONN_ATTEMPT_DELAY, TimeUnit.MILLISECONDS);
	        // An interrupt ends the wait early and is swallowed, so the transport is returned
	        // without connections.
	        connAttempted.await();
		}
		catch (RejectedExecutionException e)
		{
			log("Unable to execute initialiseConnections: " + e);
		}
		catch (InterruptedException e)
		{
			
		}
	}

	/**
	 * Runnable that runs once every CONN_ATTEMPT_DELAY milliseconds. Once it is complete the service is 
	 * told to shutdown. The waiting constructor is released after the first attempt.
	 */
	private void initialiseConnections()
	{
		ProxyConnection conn ;
	    conn = new ProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
	    SoapInitMessage soap = new SoapInitMessage();
	    
	    try
	    {
			// A failed send with no XML leaves the scheduler running, so the next tick tries again
			// with a fresh connection.
			conn.send(soap, -1l);
			if (soap.getXml() != null)
			{
				setupConnections (soap.getXml(), conn);
				m_ConnectionsReady = true;
				// Shutdown comes after setupConnections, so the connection map is filled before
				// retries stop.
				service.shutdown();
			}
		}
	    catch (IOException e)
		{
	    	/*
	    	 * Only log the failure - the next scheduled attempt will try again
	    	 */
	    	log("Failed to get init information: " + e);
	    }
		finally
		{
			// An attempt without init XML closes its connection; the next one opens its own.
			if (soap.getXml() == null)
			{
				conn.shutdown();
			}
			// This runs on every attempt, but the latch only releases once; later count-downs have
			// no effect.
			connAttempted.countDown();
		}
	}
	
	/**
	 * Sets up the connections using the init XML. Opens connections if some were 
	 * configured. If not, sets up a pool of connections for all requests. 
	 * @param xml
	 * @param conn
	 */
	private void setupConnections(String xml, ProxyConnection conn)
	{
		if (xml == null)
		{
			log ("No configuration available to initialise connections");
			return;
		}
		// If no worker pool was configured, openConnections has already put a one-element GENERAL
		// array, and this replaces it with a pool of 10 that reuses the init connection as element
		// 0.
		if (!openConnections (xml, conn))
		{
		    /*
		     * There are no custom connections to this JID.
		     * OK, we will create a pool of connections and share all traffic over it
		     */
		    ProxyConnection[] connection ;

		    int maxConnections = 10 ;
		    connection = new ProxyConnection[maxConnections];
		    connection[0] = conn;
		    for (int i = 1; i < maxConnections; ++i)
		    {
		    	connection[i] = new ProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
		    }
		    m_Connections.put(GENERAL, connection);
		}
    }

	/**
	 * Parse the xml returned for the init provided in an InitMessage.
	 * 
	 * @param xml
	 * @param conn 
	 * @return      True if a connection of some description was opened
	 */
	private boolean openConnections(String xml, ProxyConnection conn ) 
	{
		final String CONN_START   = "<obj name=\"workerpool\">"  ;
		final String CONN_END     = "</obj>"                     ;
		
		int start         = 0 ;
		int end           = 0 ;
		boolean connected = false ;
		
		if (xml != null)
		{
			do
		    {
		        // Each pass looks for the next workerpool block. The loop ends when no start tag
		        // is left or a start tag has no closing tag.
		        start = xml.indexOf(CONN_START, start);
		        if (start >= 0)
		        {
		            // Moving past the match keeps a later indexOf from finding the same tag again.
		            // The substring offsets below subtract 1 to make up for it.
		            start++;
		            end = xml.indexOf(CONN_END, start);
		            if (end >= 0)
		            {
		                if (makeConnections(xml.substring(start+CONN_START.length()-1, end), conn))
		                {
		                	/*
		                	 * We have used the initial connection
		                	 */
		                	connected = true ;
		                	// Only the first pool reuses the init connection; later pools open all
		                	// of their own.
		                	conn = null ;
		                }
		                // The next search resumes after this block's end tag. Nested obj elements
		                // would end the block early.
		                start = end + CONN_END.length();
		            }
		        }
		    } while ((start >= 0) && (end >= 0));		    
		}
		    
	    /*	    
	     * Catch all connection
	     */
		ProxyConnection[] connection = m_Connections.get(GENERAL) ;
	    // A GENERAL entry is always left in place, so sendMessage has a fallback for actions that
	    // no pool names.
	    if (connection == null)
	    {
		    connection = new ProxyConnection[1];	
		    connection[0] = new ProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
	    	m_Connections.put(GENERAL, connection) ;
	    }
		return connected ;
	}

	private boolean makeConnections(String connectionData, ProxyConnection conn)
	{
		final String CONNECTIONS_START = "<attr name=\"connections\">" ;
		final String CONNECTIONS_END = "</attr>" ;

		final String MESSAGEQ_START = "<attr name=\"threads\">" ;
		final String MESSAGEQ_END = "</attr>" ;
		
		int numberOfConnection  = extractInt(connectionData, CONNECTIONS_START, CONNECTIONS_END, 0) ;
		// A missing or non-numeric connection count becomes 1, which keeps the division below from
		// dividing by zero.
		if (numberOfConnection < 1)
			numberOfConnection = 1 ;
		
		int threads = extractInt(connectionData, MESSAGEQ_START, MESSAGEQ_END, 0);
		// Queue size is 20 slots per thread spread over the connections, plus one. For example, 4
		// threads and 3 connections gives 80/3 = 26, then 27. Zero threads gives 1.
		int messageQSize1 = ((20 * threads)/numberOfConnection) ;
		messageQSize1++;

        ProxyConnection[] connArray = new ProxyConnection[numberOfConnection];
        int i = 0;
		if (conn != null)
		{
			connArray[0] = conn;
			connArray[0].setMessageQueue(messageQSize1);
			i++;
		}
		for (; i < numberOfConnection; ++i)
		{
			connArray[i] = new ProxyConnection(m_Host, m_Port, m_Authentication, messageQSize1);
		}
		
		assignConnections(connectionData, connArray) ;
		
		// This is always true, because the count was clamped to at least 1 above.
		return numberOfConnection > 0 ;
	}


	private void assignConnections(String connectionData, ProxyConnection[] conn) 
	{
		final String ACTION_START = "<attr name=\"action\">" ;
		final String ACTION_END = "</attr>" ;

		StringBuilder sb = new StringBuilder();
		
		int end    = 0 ;
		int start  = 0 ;
		do
		{
		    sb.setLength(0);
		    sb.append(ACTION_PREFIX);	
		    start = connectionData.indexOf(ACTION_START, start) ;
		    if (start >= 0)
		    {
		        start++;
		        end = connectionData.indexOf(ACTION_END, start);
		        if (end >= 0)
		        {
		            sb.append(connectionData.substring(start+ACTION_START.length()-1, end));
		            // Every action in this block maps to the same array, so those actions share
		            // one pool. A duplicate action in a later block replaces the earlier mapping.
		            m_Connections.put(sb.toString(), conn);
		            start = end + ACTION_END.length() ;
		            
		            StringBuilder ids = new StringBuilder(":");
		            for (int i =0; i < conn.length; ++i)
		            {
		            	ids.append(" ");
		            	ids.append(conn[i].getID());
		            }
		            log("Connection IDs for: " + sb.toString() + ids.toString());
		        }
		    }
		} while ((start >= 0) && (end >= 0)) ;
    }


	/**
	 * Return the int value between the given patterns within a string
	 * 
	 * @param data									The string to search
	 * @param startOfPattern								Starting pattern - the value follows this pattern
	 * @param endOfPattern										Ending pattern - upto and excluding this pattern
	 * @param startofNumber										Starting index to look for the int value
	 * @return														The int value, or 0 if none was found
	 */
	private int extractInt(String data, String startOfPattern, String endOfPattern, int startofNumber)
	{
		int result = 0 ;
		
		int startIndex  = 0 ;
		int endIndex    = 0 ;
		
	    // Only the first occurrence after startofNumber is read. A value that will not parse
	    // leaves 0.
	    startIndex = data.indexOf(startOfPattern, startofNumber) ;
	    if (startIndex >= 0)
	    {
	        startIndex++;
	        endIndex = data.indexOf(endOfPattern, startIndex);
	        if (endIndex >= 0)
	        {
	        	String valueAsString = data.substring(startIndex+startOfPattern.length()-1, endIndex);
	        	try
	        	{
	        		result = Integer.parseInt(valueAsString) ;
	        	}
	        	catch (NumberFormatException ex)
	        	{
	        		
	        	}
	        }
	    }
		return result ;
	}


	/**
	 * 
	 * @return String representation of the ProxyTransport
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder() ;	
		try
		{
			result.append("\nProxyTransport, host: ");
			result.append(m_Host);
			result.append("\nProxyTransport, port: ");
			result.append(m_Port);
			result.append("\nProxyTransport, authentication: ");
			result.append(m_Authentication);
	        result.append("\nProxyTransport, start connections: ");
			for (String action : m_Connections.keySet())
			{
				result.append("\nProxyTransport, connection key: ");
				result.append(action)	;
				ProxyConnection[] pc = m_Connections.get(action);
				for (int i=0; i < pc.length; ++i)
					result.append(pc[i].toString());
	        }
			result.append("\nProxyTransport, end connections");
		}
		catch (Exception ex)
		{
			
		}
		
		return result.toString();
	}
	
	private void log (String data)
    {
        LOG.fine(data)  ;
    }

    /**
     * End of service, shut down all transports
     */
    public static void shutdownTransports()
    {
        // This iterates the synchronized Hashtable without holding its lock, so getInstance
        // running concurrently can break the iteration.
        sm_Transports.keySet().forEach(host ->
        {
            ProxyTransport pt = sm_Transports.get(host);
            if (pt != null)
                pt.shutdown();
        });
    }

    /**
     * End of service, shut down all connections to this JID
     */
    public void shutdown()
    {
        service.shutdown();
        m_Connections.keySet().forEach(key ->
        {
            ProxyConnection[] pcList = m_Connections.get(key);
            for (ProxyConnection pc : pcList)
                pc.shutdown();
        });
    }
}
