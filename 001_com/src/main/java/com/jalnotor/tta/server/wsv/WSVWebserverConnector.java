package com.jalnotor.tta.server.wsv;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry that stores a reference to the webservers' connections
 * as the webservers connect to the webtop server.
 */
public class WSVWebserverConnector {
    
    /**
     * This is the collection of connections, one to
     * each webserver.  key: service attribute, value:
     * connection info.
     */
    private static Map<String, SOAPConnectionInfo> m_webserverConns = new ConcurrentHashMap< String, SOAPConnectionInfo>();
     
    //##########################################################################
    //# PUBLIC
    //##########################################################################
    
    /**
     * This method adds a new connection for a webserver.
     *  
     * @param service       Attribute that uniquely identifies a webserver.
     *                      
     * @param connectInfo   Connects the webserver and this server.
     */
    public static void addConnector(final String service, final SOAPConnectionInfo connectInfo ) {
        
        // If the a connection exists for a service then shutdown the old connection, after
        // replacing it with the new connection.
        
        // Add the new connectInfo instance
        final SOAPConnectionInfo oldConnectInfo = m_webserverConns.put(service, connectInfo );
        
        if( oldConnectInfo != null ) {
            
            // service already exists, close the old connection 
            oldConnectInfo.getEnvelopeConnectOwner().closeConnection();
        }
        // The first connection for a service is stored with no close.
    }
       
    /**
     * Sends the message to the connection of the given webserver,
     * if one is registered.
     * 
     * @param service   Attribute which uniquely identifies a webserver.
     * 
     * @param message   Message to dispatch for this server.
     */
    public static void dispatch( final String service, final IMessage message ) {
        // Unknown services are ignored silently, and nothing is logged.
        if( m_webserverConns.containsKey( service )) {
            
            try {
                
                // If the entry is removed between the check and this get, the get returns null.
                m_webserverConns.get( service ).getSubmission().submit(message);
            } catch (IOException ex) {
                
                WSVLogPolicy.POLICY.dispatchError(service, ex);
            }
        }
    }
    
    /**
     * Broadcast the XML Message to all webserver connections.
     * 
     * @param message   Message to dispatch for this server.
     */
    public static void dispatchAll(final IMessage message) {
        
        // Send to each of the webserver connections.
        for (SOAPConnectionInfo submitters : m_webserverConns.values()) {
            
            try {
                
                // A failure on one connection is logged, and sending continues to the remaining
                // connections.
                submitters.getSubmission().submit(message);
            } catch (IOException ex) {
                
                WSVLogPolicy.POLICY.dispatchAllError(ex);
            }
        }
    }
}
