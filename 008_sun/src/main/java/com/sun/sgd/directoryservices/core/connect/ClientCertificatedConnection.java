package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection that starts TLS on the directory connection and then authenticates
 * using the EXTERNAL mechanism (client certificate) instead of a principal and credentials.
 * 
 */
public class ClientCertificatedConnection extends SimpleBindConnection {

	/**
	 * Key used to override the class name of the implementaion of the SSLSocketFactory
	 * used to create SSL connections.
	 */
	public static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";

	/**
     * Control to specify that the socket factory supplied under the key SOCKET_FACTORY should be ignored
     * when building the context environment
     */
    public static final String IGNORE_SOCKET_FACTORY = "connect.socketfactory.ignore";

	/**
	 * The label of the authentication method used for certificate authentication
	 */
	public static final String AUTH_EXTERNAL = "EXTERNAL";

	/**
	 * Constructor taking both the connection properties and a url to connection
	 *  
	 * @param connectProperties the configuration of the connection to establish	
	 * @param serverUrl the server URL specifying how to reach the directory (in LDAP format)
	 */
	public ClientCertificatedConnection(DirectoryControls connectProperties, String serverUrl) {
		super(connectProperties, serverUrl);
		// Clearing the auth mode means the parent's bind mode is not used; authentication is set
		// to EXTERNAL only after TLS has started.
		this.authMode = null;
	}

	/**
     * Connect to the directory using either a connection property set unique to this call
     * or, a default connection property set 
	 * 
	 * @param connectProperties the properties to use for the directory connection
	 * @return the response holding the controls used for the connection
	 * @throws NamingException thrown if the connection fails
	 */
	@SuppressWarnings("deprecation")
    protected DirectoryResponse createConnectionContext(DirectoryControls connectProperties)
			throws NamingException {

		DirectoryControls ctlsToUse = null;
		/* use the supplied environment as is if this is the first connect */
		if (controls == connectProperties) {
		    // On the first connect a copy is made, so adding IGNORE_SOCKET_FACTORY below does not
		    // change the caller's controls.
		    ctlsToUse = new DirectoryControls(connectProperties);
		}
		else {
		    /* otherwise, only add in those properties we're missing */
		    ctlsToUse = controls.merge(connectProperties);
		}
		
		SSLSocketFactory socketFactory = null;
		
		/* if we're given a socket factory, see if we can instantiate it */
		if (ctlsToUse.contains(SOCKET_FACTORY)) {
		    String factoryName = ctlsToUse.getStringValue(SOCKET_FACTORY, 0);
		    Object factory = null;
		    try {
		        // Failing to load or create the named factory only logs the problem, and the
		        // connection goes ahead with the default TLS negotiation.
		        factory = Class.forName(factoryName).newInstance();
		    }
		    catch (ClassNotFoundException cnfe) {
		        Logger.FINE.log(this, "Unable to find socket factory {0}, ignoring [{1}]", factoryName, cnfe.getMessage());
		    }
		    catch (InstantiationException ie) {
	            Logger.FINE.log(this, "Unable to instantiate socket factory {0}, ignoring [{1}]", factoryName, ie.getMessage());		        
		    }
            catch (IllegalAccessException iae) {
                Logger.FINE.log(this, "Access denied to socket factory {0}, ignoring [{1}]", factoryName, iae.getMessage());                    
            }		                
		    /* check that the factory was able to instantiate a subclass of the correct type */
		    if ((factory != null) && (factory instanceof SSLSocketFactory)) {
		        // An object that is not an SSLSocketFactory is ignored without any log entry.
		        socketFactory = (SSLSocketFactory)factory;
		        Logger.FINER.log(this, "Using {0} as ssl socket factory", factoryName);		        
		        /* tell the super class not to mess with the SSL socket factory */
		        ctlsToUse.add(IGNORE_SOCKET_FACTORY, true);		        
		    }
		}
		
		/* create the connection context using controls that contain the socket factory information */
		super.createConnectionContext(ctlsToUse);
		/* start TLS on the connection */
		StartTlsResponse tlsResponse = (StartTlsResponse) ctx
				.extendedOperation(new StartTlsRequest());
        // StartTLS has to be negotiated before the EXTERNAL mechanism is set, because the client
        // certificate is presented during the TLS handshake.
        try {
            if (socketFactory == null) {
		        tlsResponse.negotiate();
            }
            else {
                tlsResponse.negotiate(socketFactory);
            }
		}
		catch (IOException ioe) {
		    // The status code 116 is put in the response so callers can inspect why negotiation
		    // failed.
		    DirectoryResponse dr = new DirectoryResponse(Codes.TLS_NEG_FAILED, ctlsToUse);
		    throw new ConnectionException("TLS negotiate failed", ioe, dr);
		}

		// Setting EXTERNAL on the live context means the next operation binds using the
		// certificate identity.
		ctx.addToEnvironment("java.naming.security.authentication", AUTH_EXTERNAL);
		
		return new DirectoryResponse(ctlsToUse);
	}

	/**
	 * Overriding to remove the principal and credentials 
	 *	  
	 * @param connectProperties the properties to build the environment from
	 * @return the environment without principal and credentials
	 * @throws NamingException if the environment cannot be created
	 */
	protected Hashtable<String, Object> createEnvironment(
			DirectoryControls connectProperties) throws NamingException {

		Hashtable<String, Object> env = super.createEnvironment(connectProperties);
		
		// The principal and credentials are removed because EXTERNAL takes its identity from the
		// certificate, so a password would serve no purpose.
		env.remove("java.naming.security.principal");
		env.remove("java.naming.security.credentials");
		/* remove the socket factory key from the environment if requested */
	    if (connectProperties.getBooleanValue(IGNORE_SOCKET_FACTORY, 0)) {
            // The factory key is removed when this class has already created the factory itself,
            // so the JNDI context does not also try to create it from the class name.
            env.remove(SOCKET_FACTORY);
        }
		
		return env;
	}
}
