package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * Interface for the DirectoryService to communicate with a Directory service.
 * 
 *
 */
public interface Connection {
	
	/**
	 * Control flag used as a key to specify that LdapControls generated internally and affecting all requests not
	 * just the request in which they appeared should be included as a response control
	 */
	public static final String LDAP_REQUEST_CONTROLS = "conn.ldaprequest.controls";
	
	/**
	 * LDAP default port
	 */
	public int DEFAULT_LDAP_PORT = 389; 

	/**
	 * LDAPS default port
	 */
	public int DEFAULT_LDAPS_PORT = 636; 
	
	
	/**
	 * Attempt to connect to the directory and return the connection state
	 * @param controls  any special behaviors requested by the caller (or to use defaults)
	 * @return The state of the connection
	 * @exception Exception thrown if an exception occurs (may be more specific)
	 */	
	public DirectoryResponse connect(DirectoryControls controls)
		throws Exception;
	
	/**
	 * Disconnect from the directory 
	 *  
	 * @return the state of the connection after processing the disconnect
	 * @exception Exception thrown if an error occurs (may be more specific)
	 */
	public DirectoryResponse disconnect() throws Exception;
	
	/**
     * Uses the connection to send a Request to the Directory service
     * 
	 * @param request specific Request object containing all parameters needed to perform the request
	 * @return the Response returned
	 * @exception Exception If an exception occurs during the communicate with the server
	 */
	public DirectoryResponse send(Request request)
		throws Exception;
	
	
	/**
	 * Test the connection with supplied controls to check whether the connection is valid
     * 
     * @param controls test these controls
     * @throws Exception thrown if an exception occurs 
     */
    public void testConnection(DirectoryControls controls) throws Exception;
	
    /**	
     * Process the controls returned with the DirectoryResponse 
     * 
     * @param response the response in which the controls were returned
     * @param reqControls the controls passed along with the request
     * @param controls the response controls 
     * @throws Exception thrown if processing the controls fails
     */
    public void processControlResponses(DirectoryResponse response, LdapControl[] reqControls, DirectoryControls controls) throws Exception;
    
}
