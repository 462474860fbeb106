package com.jalnotor.tta.common.capabilities;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Ordered list of capability versions parsed from strings or given directly. Every constructor
 * leaves at least one element, because empty input falls back to the default set, so getGreatest
 * and toString may read element 0.
 */
public class ServerCapabilities
{
	// Our default value for the capabilities supported by this server
	public static final ServerCapabilities DEFAULT_SERVER_CAPABILITIES =
		new ServerCapabilities( "1.1" ); //$NON-NLS-1$

	// ServerCapability objects representing the capabilities of this server
	Vector capabilities;


	/**
	 * Constructor that takes in a string representing a set of server capabilities.
	 * If the value is empty, we use the default Version 1.1 capabilities.
	 * @param vs -- Version String to create a Capabilities object for
	 */
	public ServerCapabilities( String vs )
	{
		// Set the initial value for the server's supported capabilities to version 1.1
		if( vs == null )
		{
			// Set the server's default capabilities
			capabilities = DEFAULT_SERVER_CAPABILITIES.capabilities;
			// The default's Vector is shared, not copied, so every instance built from empty input
			// holds the same list.
			return;
		}

		// Tokens are split on whitespace, so "1.1 2.0" yields two capabilities; a token without a
		// period throws IllegalArgumentException from ServerCapability.
		StringTokenizer tokenizer = new StringTokenizer( vs );
		if( !tokenizer.hasMoreTokens() )
		{
			// Set the server's default capabilities
			capabilities = DEFAULT_SERVER_CAPABILITIES.capabilities;
			return;
		}

		capabilities = new Vector( tokenizer.countTokens() );
		while( tokenizer.hasMoreTokens() )
			capabilities.addElement( new ServerCapability( tokenizer.nextToken() ) );
	}


	/**
	 * Constructor that takes in an Enumeration of capability values; each element's
	 * string form is parsed into a ServerCapability object.
	 * @param e -- Enumeration of capability values
	 */
	public ServerCapabilities( Enumeration e )
	{
		// A null or empty enumeration falls back to the shared default list, just as an empty
		// string does.
		if( e == null || !e.hasMoreElements() )
		{
			capabilities = DEFAULT_SERVER_CAPABILITIES.capabilities;
			return;
		}
		
		capabilities = new Vector();
		while( e.hasMoreElements() )
			capabilities.addElement( new ServerCapability( String.valueOf( e.nextElement() ) ) );
	}


	/**
	 * Constructor that takes in an array of Strings.  The strings are expected to be in
	 * String format of a the ServerCapability class -- major[dot]minor -- and will be
	 * immediately instantiated to ServerCapablity objects.
	 * @param sa -- array of Strings representing the supported capabilities
	 */
	public ServerCapabilities( String[] sa )
	{
		// Check for bad values:  set version 1.1 when nothing is specified
		if( sa == null || sa.length == 0 )
		{
			// Set the server's default capabilities	
			capabilities = DEFAULT_SERVER_CAPABILITIES.capabilities;
			return;
		}
		
		// Store the parsed Capabilities
		capabilities = new Vector( sa.length + 1 );
		for( int i = 0 ; i < sa.length ; i++ )
			capabilities.addElement( new ServerCapability( sa[ i ] ) );
	}


	/**
	 * Constructor that takes in an array of ServerCapability objects and
	 * includes them in the Capabilities object.
	 * @param sc -- Array of ServerCapability Objects
	 */
	public ServerCapabilities( ServerCapability[] sc )
	{
		// Unlike the other constructors there is no null check here, so a null array throws
		// NullPointerException.
		if( sc.length == 0 )
		{
			capabilities = DEFAULT_SERVER_CAPABILITIES.capabilities;
			return;
		}

		// The elements are stored as given, so later calls to setMajor or setMinor on them are
		// seen through this object.
		capabilities = new Vector( sc.length + 1 );
		for( int i = 0 ; i < sc.length ; i++ )
			capabilities.addElement( sc[ i ] );
	}


	/**
	 * @return Enumeration of the ServerCapability Objects.
	 */
	public Enumeration getCapabilities()
	{
		return capabilities.elements();
	}


	/**
	 * @return the greatest ServerCapability Object compared to the other ServerCapabilities
	 * in the list.
	 */
	public ServerCapability getGreatest()
	{	
		// Ties keep the earliest element, because only a strictly greater value replaces it; for
		// "1.1 2.0 1.5" the result is 2.0.
		ServerCapability greatest = (ServerCapability)capabilities.elementAt( 0 );
		ServerCapability serverCapability;

		for( int i = 1 ; i < capabilities.size() ; i++ )
		{
			serverCapability = (ServerCapability)capabilities.elementAt( i );
			if( serverCapability.compareTo( greatest ) > 0 )
				greatest = serverCapability;
		}

		return greatest;
	}


	/**
	 * @return a space-separated representation of the Capabilities of this Server
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The output uses the same space-separated form the String constructor parses, so it
		// round-trips.
		sb.append( capabilities.elementAt( 0 ) );
		for( int i = 1 ; i < capabilities.size() ; i++ )
			sb.append( ' ' ).append( capabilities.elementAt( i ) );
		return sb.toString();
	}
}
