package com.jalnotor.tta.common.connection;

import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The 'SecureGatewayAccess' is not intended to be instantiated.
 * 
 * Decides from a filter list whether a peer must connect through a secure gateway.
 * 
 * The filter list is a comma separated list of entries of the form
 * 
 * 		host_pattern:direct
 * 
 * or
 * 
 * 		host_pattern:sgdg:address:port
 * 
 * The list is searched from top to bottom for a pattern that matches the peer. A matching
 * "sgdg" entry yields a gateway string of the form sgdg://address:port.
 */
public class SecureGatewayAccess {
	/** The filter action selecting a secure gateway */
	public final static String ACTION_SGDG            = "sgdg";
	/** The filter action selecting a direct connection */
	public final static String ACTION_DIRECT          = "direct";
	
	/** The protocol that is used to specify a secure gateway connection */
	public final static String GATEWAY_SGDG           = "sgdg";
	/** Used to describe a direct connection
	 * @see #GATEWAY_DEFAULT 
	 */
	public final static String GATEWAY_DIRECT         = "";
	/** The gateway to use if none is specified */
	public final static String GATEWAY_DEFAULT        = GATEWAY_DIRECT;
	/** A delimiter to separate the protocol from the host in a gateway string */
	public final static String GATEWAY_DELIMITER      = "://";
	/** delimiter between the entries of the filter list */
	public final static String FILTER_DELIMITER       = ",";
	/** The delimiter between the fields of a filter entry */
	public final static String PATTERN_DELIMITER      = ":";
	/** SecureGateway defined gateway string */
	public final static String GATEWAY_PREFIX    = GATEWAY_SGDG + GATEWAY_DELIMITER;
	
	
	static class GatewayFilterData {
		private String remotePattern;
		private String actionValue;
		private String address;
		private String port;
		public String getRemotePattern() {
			return this.remotePattern;
		}
		public String getActionValue() {
			return this.actionValue;
		}
		public void setRemotePattern(String remotePattern) {
			this.remotePattern = remotePattern;
		}
		public void setActionValue(String actionValue) {
			this.actionValue = actionValue;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public String getPort() {
			return port;
		}
		public void setPort(String port) {
			this.port = port;
		}
	}

	/** 
	 * Used to test if the URL is for an gateway.
	 * 
	 * @param url the gateway string
	 * 
	 * @return True if the URL starts with the gateway protocol, False otherwise
     */
	public static boolean isUsingSGDGateway(String url) {
		return (url != null && url.startsWith( GATEWAY_SGDG ));
	}
	
	/**
	 * Looks up the pattern list and returns true if the address is flagged as using a gateway
	 * @param peerAddress the ip address to match against
	 * @return true if the supplied address is flagged as using a gateway
	 */
	public static boolean isClientUsingGateway( String peerAddress ) {
    	// get the list of acceptable patterns
    	com.jalnotor.tta.server.config.IServerPolicy pol = ServerPolicy.getServerPolicy();
    	String filterList = pol.getSecureGatewayConfig();
    	
		// now get the actual gateway for the client
		String gatewayString = SecureGatewayAccess.getGateway( 
	    		filterList, peerAddress, new ArrayList<String>() );
		
		return isUsingSGDGateway( gatewayString );
	}

	/**
	 * The rules are processed until a match is found. If nothing matches then the default is returned.
	 * 
	 * @param filterList the comma separated filter list
	 * @param targetPeer the client's address (or hostname)
	 * @param alternatives collects the filter entries that could not be parsed
	 * 
	 * @return The gateway to be used: GATEWAY_DEFAULT or the gateway string of the matching filter
	 */
	public static String getGateway(String filterList, String targetPeer, List<String> alternatives) {
		if (filterList == null || filterList.length() == 0) {
			return GATEWAY_DEFAULT;
		}
		
		// correct null target peer inputs, we're told its local
		if (targetPeer == null) {
			targetPeer = "";
		}
		
		// test for what type of address it is.
		InetAddress dummy;
		try {
			dummy = InetAddress.getByName( targetPeer );
		} catch (Exception e) {
			return GATEWAY_DEFAULT;
		}
		
		StringSplitter splitter = new StringSplitter( filterList, FILTER_DELIMITER );
		
		while (splitter.hasMoreTokens()) {
			String pattern = splitter.nextToken();
			GatewayFilterData filter = getFilter( pattern );
			if (filter == null) {
				alternatives.add( pattern );
				continue;			
			}
			
			// If the exression is an ip address, match the ip, otherwise the hostname
			boolean ok = (isStringIPAddress(filter.getRemotePattern())
					? Match.matchGlobCaseless(filter.getRemotePattern(), dummy.getHostAddress())
					: Match.matchGlobCaseless(filter.getRemotePattern(), dummy.getHostName()));
			
			if (ok) {
				if (filter.getActionValue().equalsIgnoreCase( ACTION_DIRECT )) {
					return GATEWAY_DEFAULT;
				} else if (filter.getActionValue().equalsIgnoreCase( ACTION_SGDG )) {
					return getGatewayString( filter );
				}				
			}
		}

		return GATEWAY_DEFAULT;
	}


	/**
	 Extracts information about the individual filter from the supplied string
	  
	 @param pattern a filter entry of the format
	 		 	host_pattern:[sgdg|direct]:host_address:port_string
			The address and port are only read for the "sgdg" action.
	  
	 @return the filter data, or null if the entry is invalid
	 */
	private static GatewayFilterData getFilter(String pattern) {
		// parse out the filter information
		StringSplitter st = new StringSplitter( pattern, PATTERN_DELIMITER);

		/* sanity check that there are tokens in the configuration, otherwise break (it is an invalid
		   line that doesn't have enough tokens */
		if( st.countTokens() < 2 ) {
			return null;
		}
		
		GatewayFilterData filter = new GatewayFilterData();

		// now add the tokens to the filter in their respective order
		try {
			filter.setRemotePattern(st.nextToken());
			
			String table = st.nextToken();

			filter.setActionValue(table);

			if( table.equalsIgnoreCase( ACTION_SGDG ) ) {

				filter.setAddress(st.nextToken());
				filter.setPort(st.nextToken());
			}
		} catch ( NoSuchElementException e ) {
			return null;
		}
		return filter;
	}

	/*
	Tests if the supplied string contains just numerals, dots, asterisks or question marks
	@param pattern the string to test
	@return true if and only if the parameter is a numerical expression
	*/
	private static boolean isStringIPAddress( String pattern ) {
		return StringUtils.checkValidStringContents( pattern, "0123456789.*?");
	}

	/*
	 Creates the gateway string which will be transmitted to the client
	 */
	private static String getGatewayString( GatewayFilterData filter ) {
		StringBuilder gatewayURL = new StringBuilder(96);
		gatewayURL.append( GATEWAY_SGDG )
			      .append( GATEWAY_DELIMITER )
			      .append( filter.getAddress() )
			      .append( ":" )
			      .append( filter.getPort() );
		
		return gatewayURL.toString();
	}
}
