package com.jalnotor.tta.common.connection;

import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.jndi.toolkit.utils.AccumulateAttributes;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 Connection information taken from a socket, optionally adjusted by a client supplied remote host
 name and a local host name, used to work out the actual and required connection types.
 */
public class ProxyConnectionInformation extends ConnectionInformation
		implements IConnectionInformation, IFilterValues {

	///////////////////////////////////////////////////////////////////////////////////////////////
	//                                       Internal variables                                  //
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private InetAddress localIP;
	private InetAddress remoteIP;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//                                      Class called variables                               //
	///////////////////////////////////////////////////////////////////////////////////////////////
	/** The actual connection type that this connection uses.
	 @see IFilterValues
	*/
	protected int actualConnectionType = 3;

	/** The gateway connection type that this connection uses.
	 @see IFilterValues
	 */
	protected int requiredConnectionType = 3;

	protected InetAddress localAddress;
	protected int         localPort;

	protected InetAddress remoteAddress;
	protected int         remotePort;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//								         Constructors										 //
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ProxyConnectionInformation(String remoteHostname, boolean usingProxySocket, boolean ignoreProxy, 
			Socket peerSocket, String localHostName ) {
		this( peerSocket, localHostName );
		manipulateClientSuppliedInfo( remoteHostname, usingProxySocket, ignoreProxy );
	}

	public ProxyConnectionInformation(String remoteHostname, boolean usingProxySocket, boolean ignoreProxy, 
			Socket peerSocket) {
		this( peerSocket );
		manipulateClientSuppliedInfo( remoteHostname, usingProxySocket, ignoreProxy );
	}

	public ProxyConnectionInformation(Socket peerSocket, String localHostName) {
		this( peerSocket );
		overrideLocalHost( localHostName );
	}

	public ProxyConnectionInformation(Socket peerSocket) {
		super();
		extractSocketInfo( peerSocket );
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//                                    Instance methods                                       //
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	Sets the actual connection type and the remote address. When the real remote ip address is
	the local address or loopback, the remote host name provided by the client is used.
		@param remoteHostName the remote host name supplied by the client. Not always obtainable
		@param usingProxySocket is the connection a proxy socket at the other end
		@param ignoreProxy not used
	*/
	public void manipulateClientSuppliedInfo( String remoteHostName, boolean usingProxySocket, 
			boolean ignoreProxy ) {

		// Sanity do the easy negative first
		if ( remoteHostName == null ) {
			remoteAddress = remoteIP;
			actualConnectionType = 0;
			return;
		}
	
		actualConnectionType = ( usingProxySocket ? 1 : 0 );
		if( remoteIP != null && localIP != null
			&& !remoteIP.getHostAddress().equalsIgnoreCase(localIP.getHostAddress() ) 
			&& !remoteIP.getHostAddress().equalsIgnoreCase("127.0.0.1")){
			// a real remote peer, so this is a gateway connection
			actualConnectionType = 2;
			remoteAddress = remoteIP;
			return;
		}
		// the connection came from this machine so try using the supplied hostname
		try {
			remoteAddress = InetAddress.getByName( remoteHostName);
		} catch (java.net.UnknownHostException uhe) {
			remoteAddress = remoteIP;
		}
		
	}

	/**
	 * If the local host was a local host, then replace it with the local ip if it was provided
	 * @param localHost
	 */
	protected void overrideLocalHost( String localHost ) {
		// use the host name rather than ip address if 
		if ( localHost != null                  // we have a value
		&& localAddress != null                 // of course we should have a local address
		&& "127.0.0.1".equals( 
				localAddress.getHostAddress() ) // and we're localhost
		) {
			try {
				localAddress = InetAddress.getByName( localHost);
			} catch (java.net.UnknownHostException uhe) {
				// eat non-existent host
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//                                  Getter/Setter methods                                    //
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public InetAddress getLocalAddress() {
		return localAddress;
	}
	
	public int getRemotePort() {
		return remotePort;
	}

	public boolean isPeerConnection() {
		return false;
	}

	/**
	 Is the entire connection privileged. A gateway connection is never privileged; otherwise
	 the decision is left to IpAccess.
		@return whether the connection is privileged
	 */
	public boolean getWholeConnectionIsPrivileged() {
		if ( remotePort == 0	// socket info hasn't been fully initialsed yet
				&& localPort == 0) { 
			return false;
		}
		if ( actualConnectionType == 2 ) {
			return false; // a gateway connection is NEVER privileged
		}
		return IpAccess.isPrivilegedConnection( localAddress, remoteAddress, localPort, remotePort );
	}

	public int determineActualConnectionType() {
		return actualConnectionType;
	}

	public int determineRequiredConnectionType(DirContext enterpriseNamingContext, String computerName ) {
		// Look up the computer name through the enterprise naming context and pick up all of its
		// scottasecureconnection values
		
		Collection<String> secureConnectionsVector = null;

		try {
	    	// try to get all the names into a collection then parse the collection instead of extracting
			// multiple elements
			CompositeName dName = new CompositeName( computerName );
	        CompositeName ablPath = new CompositeName( ".../_ens" );

			Collection<?> resultVec;
			try {
	        	resultVec = AccumulateAttributes.getAttributeList( 
	        		dName, ablPath, "scottasecureconnection", enterpriseNamingContext );
	        } catch( IllegalArgumentException iae ) { 
	        	// an invalid attribute was supplied
	        	resultVec = new ArrayList<Object>();
	        }
	        
	        secureConnectionsVector = getStringsFromAttribList( resultVec );

		} catch ( NamingException namingEx ) {
			secureConnectionsVector = new ArrayList<String>(); // eat all errors
		}
		
		// work out the required connection type from the listed values
        ArrayList<String> answer = new ArrayList<String>(); // storage for any error strings;
        
        requiredConnectionType = IpAccess.doIpAccessAction( 
        	localAddress, remoteAddress, secureConnectionsVector.iterator(), answer );
		
		return requiredConnectionType;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//                                     Utility methods                                       //
	///////////////////////////////////////////////////////////////////////////////////////////////
		
	private void extractSocketInfo( 
		Socket peerSocket
	  ) {
		// Sanity Check for nulled socket
		localIP    = ( peerSocket == null ? null : peerSocket.getLocalAddress());

		remoteIP   = ( peerSocket == null ? null :peerSocket.getInetAddress());

		localPort  = ( peerSocket == null ? 0 :peerSocket.getLocalPort());

		remotePort = ( peerSocket == null ? 0 : peerSocket.getPort() );

		// default the local and remote addresses to the socket's IPs
		localAddress = localIP;
		remoteAddress = remoteIP;
	}
	
	/**
	 Returns a list of elements taken from a collection of attributes whose values are
	 delimited by |. Each attribute value could contain multiple delimited elements.
		@return the extracted elements, or null if no collection was supplied
	 */
	private Collection<String> getStringsFromAttribList(Collection<?> attribVector ) {
		ArrayList<String> returnValue = null;
		if ( attribVector != null ) {
			// create the return list only if we have a collection to populate it from.
			returnValue = new ArrayList<String>();
			Iterator<?> iter = attribVector.iterator();
			while ( iter.hasNext() ) {
				try {
					String elToken = ((Attribute) iter.next()).get().toString();
					StringSplitter st = new StringSplitter( elToken, "|");
					// tokenise the string and add to the return value
					while( st.hasMoreTokens()) {
						returnValue.add( st.nextToken());
					}
				} catch ( NamingException ne ) {
					// eat invalid attributes
				}
			}
		}
		
		return returnValue;
	}


}
