package com.jalnotor.tta.common.config;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Implements the  IBootstrapValues interface.
 */
public class BootstrapValues implements IBootstrapValues, Serializable
{
    /** SerialVersionUID */
    private static final long serialVersionUID = 3068523530392406817L;
	/** BootstrapValues instance of this class */
    private static BootstrapValues   bootstrapValues;
    /** Hashtable values of bootstrap values */
    private Hashtable values;
    /** int external port */
    private int externalport;
    /** int secure port */
    private int secureport;
    /** int peer port */
    private int peerport;
    /** int aux port */
    private int auxport;
    /** Process ID (PID) */
    private int pid;
    /** Host of peer */
    private String peerhost;
    /** Host of Aux server */
    private String auxhost;
    /**
     * Installation Directory
     */
    private String installdir;
    /** TFN user */
    private String tfnUser;
    /** Context start */
    private String contextStart;
    /** Session Token File */
    private String sessionTokenFile;
    
    /**
     * Constructor for BootstrapValues.
     */
    public BootstrapValues(String[] args)
    {
        // Values are read and filled with defaults before sys.interfaces is built, because the
        // peer host used below may be one of those defaults.
        values = getParameters(args);
        readHashtable(values);

        // Make sure the network interfaces are in the bootstrap.
        if( System.getProperty( "sys.interfaces" ) == null )
        {
        	StringBuilder s = new StringBuilder();
        	try
        	{
        		// If the local host cannot be resolved, its addresses are skipped and only the
        		// peer host's addresses are added.
        		appendAddrs( s, InetAddress.getLocalHost().getHostName() );
        	}
        	catch( UnknownHostException uhe ) { }
        	appendAddrs( s, getPeerHost() );
        	// Stores a comma-separated list of addresses, local host first and then the peer host;
        	// it may be empty.
        	System.getProperties().put( "sys.interfaces", s.toString() );
        }
    }
    
    private void appendAddrs( final StringBuilder sb, final String hostname )
    {
        try
    	{
    		InetAddress[] addrs = InetAddress.getAllByName( hostname );
    		if( addrs.length == 0 )
    		{
    			return;
    		}	
    		for( int i = 0; i < addrs.length; i++ )
    		{
				// Adds a comma only between entries, including across the two calls that share
				// this builder.
				if( sb.length() > 0 )
				{
					sb.append( ',' );
				}
				sb.append( addrs[ i ].getHostAddress() );
    		}
    	}
    	catch( UnknownHostException uhe ) { }

    }

    public static BootstrapValues instance()
    {
        return bootstrapValues;
    }
    
    /**
     * Replaces the shared instance on every call; instance() returns null until this has run once.
     */
    public static BootstrapValues instance(String[] args)
    {
        bootstrapValues = new BootstrapValues(args);
        
        return bootstrapValues;
    }
    

    /**
     * toString returns a representation of this object.
     * @return java.lang.String This object in text format.
     */
    public String toString()
    {
        Enumeration e;
        String key;
        StringBuilder sb;
        
        e = values.keys();
        sb = new StringBuilder();
        while ( e.hasMoreElements() )
        {
            key = (String) e.nextElement();
            sb.append( "  " ); //$NON-NLS-1$
            // Keys are stored wrapped in %%, so "%%PID%%" prints as "PID".
            if( key.startsWith( "%%" ) )
            	sb.append( key.substring( 2, key.length() - 2 ) );
            else
            	sb.append( key );
            sb.append( " = " ); //$NON-NLS-1$
            sb.append( values.get( key ));
            sb.append( '\n' );
        }
        return sb.toString();
    }
    

    /**
     * returns the external listening port for this server
     * @return int external port.
     */
    public int getExternalPort()
    {
        return externalport;
    }

    /**
     * returns the secure listening port for this server
     * @return int secure port.
     */
    public int getSecurePort()
    {
        return secureport;
    }

    /**
     * returns the internal listening port for this server
     */
    public int getPeerPort()
    {
        return peerport;
    }

    /**
     * returns the auxiliary services listening port for this server
     */
    public int getAuxPort()
    {
        return auxport;
    }

    /**
     * Returns the network name for this host.
     * @return peerhost String the name of this host on the network
     */
    public String getPeerHost()
    {
        return peerhost;
    }

    /**
     * Returns the auxiliary services host; defaults to the peer host.
     * @return String the aux host
     */
    public String getAuxHost()
    {
        return auxhost;
    }

    /**
     * Returns the installation directiory for this server
     */
	public String getInstallDir()
	{
        return installdir;
	}

    /**
     * returns bootstrap server's Process ID (PID)
     */
    public int getProcessID()
    {
        return pid;
    }

	/**
     * @return the TFN user that the server is running under
     */
    public final String getTFNUser()
    {
    	return tfnUser;
    }

    /**
     * @return the root directory where server stores runtime data
     */
    public final String getContextStart()
    {
    	return contextStart;
    }

    /**
     * @return fully qualified file name for session token file
     */
    public final String getSessionTokenFile()
    {
    	return sessionTokenFile;
    }

    /**
     * Return the String representation of the object (%%EXTERNALPORT%%, %%PEERHOST%%, etc.)
     */
    public final String getPlaceHolder(String name)
    {
    	return (String) values.get(name);

    }

    /**
     * Set the String representation of the object (%%EXTERNALPORT%%, %%NAME%%, etc.)
     * @returns Old place holder value value as String
     */
    public final String setPlaceHolder(String name, String value)
    {
    	return (String) values.put(name, value);
    }


    /**
     * Returns a hash table of the parsed command line options
     * Parameters are expected to be in the following format:
     * A) Input on the command line
     * SERVER name=parameter name=parameter
     * B) Input from STDIN
     * name=parameter
     */
    private static Hashtable getParameters( String[]  args )
    {
        Hashtable htp;
        
        htp = new Hashtable(); 
        
        // Parse command line input
        for (int i = 0; i < args.length; ++i)
        {
            String  st;
            
            st = args[i];
            int index = st.indexOf('=');
            if (index >= 0)
            {
                // Keys are upper-cased and wrapped in %%, so "pid=12" and "%%PID%%=12" both give
                // the key %%PID%%. Arguments without '=' are ignored.
                String key = st.substring(0, index).toUpperCase();
                if ( !key.startsWith( "%%" ))
                    key = "%%" + key + "%%";
                    
                String value = st.substring(index + 1, st.length());
                // A single leading and a single trailing quote are removed independently, so an
                // unbalanced quote is also stripped.
                if (value.startsWith("\""))
                    value = value.substring(1);
                if (value.endsWith("\""))
                    value = value.substring(0, value.length() - 1);
                
                htp.put( key, value );
            }
        }
        
        return htp;
    } 


    /**
     * Read the hashtable and place the values in the class variables
     */
    private void readHashtable( Hashtable htp )
    {
        // A missing, unparsable or zero port becomes the default, which is also written back so
        // placeholders and toString show it.
        externalport = convertToInt( (String)values.get( "%%EXTERNALPORT%%" ) );
        if( externalport == 0 )
        {
        	externalport = 3144;
        	htp.put( "%%EXTERNALPORT%%", String.valueOf( externalport ) ); //$NON-NLS-1$
        }
        
        secureport   = convertToInt( (String)htp.get( "%%SECUREPORT%%" ));  //$NON-NLS-1$
        if( secureport == 0 )
        {
        	secureport = 5307;
        	htp.put( "%%SECUREPORT%%", String.valueOf( secureport ) ); //$NON-NLS-1$
        }
        
        peerport    = convertToInt( (String)htp.get( "%%PEERPORT%%" ));  //$NON-NLS-1$
        // A port of 0 is kept as 0, so a missing or unparsable value also ends up stored as "0".
        if( peerport == 0 )
        {
        	peerport = 0;
        	htp.put( "%%PEERPORT%%", String.valueOf( peerport ) ); //$NON-NLS-1$
        }
        
        auxport     = convertToInt( (String)htp.get( "%%AUXPORT%%" ));  //$NON-NLS-1$
        if( auxport == 0 )
        {
        	auxport = 0;
        	htp.put( "%%AUXPORT%%", String.valueOf( auxport ) ); //$NON-NLS-1$
        }
        
        peerhost    = (String)htp.get( "%%PEERHOST%%" );  //$NON-NLS-1$
        if( peerhost == null )
        {
        	try
            {
                peerhost = InetAddress.getLocalHost().getHostName();
            }
            catch(UnknownHostException e)
            {
                // If the local name cannot be resolved, this literal text becomes the peer host
                // and is passed on to sys.interfaces.
                peerhost = "UnknownHostException";  //$NON-NLS-1$
            }
        	htp.put( "%%PEERHOST%%", peerhost ); //$NON-NLS-1$
        }
        
        auxhost     = (String)htp.get( "%%AUXHOST%%" ); //$NON-NLS-1$
        if( auxhost == null )
        {
        	// Fall back to the peer host
        	auxhost = peerhost;
        	htp.put( "%%AUXHOST%%", auxhost ); //$NON-NLS-1$
        }
        
        // Install Directory
        installdir  = (String)htp.get( "%%INSTALLDIR%%" ); //$NON-NLS-1$
        if( installdir == null )
        {
        	installdir = ".."; //$NON-NLS-1$
        	htp.put( "%%INSTALLDIR%%", installdir ); //$NON-NLS-1$
        }
        
        pid = convertToInt((String)htp.get( "%%PID%%" ));  //$NON-NLS-1$
        if( pid == 0 )
        {
        	pid = 0;
        	htp.put( "%%PID%%", String.valueOf( pid ) ); //$NON-NLS-1$
        }
        
        // TFN User name
        tfnUser = (String)htp.get("%%TFNUSER%%"); //$NON-NLS-1$

        // context start dir
        contextStart = (String)htp.get("%%CONTEXTSTART%%"); //$NON-NLS-1$

        // session tokens file
        sessionTokenFile = (String)htp.get("%%SESSIONTOKENFILE%%"); //$NON-NLS-1$
    }

    /**
     * Convert an integer retrieved as a string into an int.
     */
    private static int convertToInt(String s)
    {
        int     i;
        
        // A missing or unparsable value gives 0, which the callers treat as not set.
        if (s == null)
        	return 0;
        	
        try 
        {
            i = Integer.parseInt(s);
        } 
        catch (NumberFormatException  nfe) 
        {
            i = 0;
        }
        return i;
    }

	// common implementations
	public boolean shouldExpandPlaceholders( Attribute attr ) throws NamingException
	{
		return true;
	}
}
