package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesMasterConnectionInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the REST connection infos by session ID in a static map shared across threads.
 */
public class RESTMasterConnectionInfo extends WebservicesMasterConnectionInfo
{
    private static final ConcurrentHashMap<String, RESTConnectionInfo> connInfos = new ConcurrentHashMap<String, RESTConnectionInfo>();
    private static RESTMasterConnectionInfo instance = null;
    
    private RESTMasterConnectionInfo()
    {
        setConnectionSkidStatus("RESTConnId", Boolean.TRUE);
    }
    
    public static void createInstance()
    {
        // Must run before any RESTConnectionInfo is built, since its constructor passes
        // getInstance() to its parent.
        instance = new RESTMasterConnectionInfo();
    }
    
    public static RESTMasterConnectionInfo getInstance()
    {
        return instance;
    }
    
    public static RESTConnectionInfo getConnectionInfo(String ipAddress, boolean sslConnection)
    {
        // The session ID is derived from the client IP plus the SSL flag, so the same IP over HTTP
        // and HTTPS maps to different sessions.
        String sessionId = new SessionIdentifier(ipAddress, sslConnection).getSessionId();
        return getConnectionInfo(sessionId);
    }
    
    public static RESTConnectionInfo getConnectionInfo(String sessionId)
    {
        RESTConnectionInfo conn = connInfos.get(sessionId);
        if (conn == null)
        {
            // An unknown session gets a fresh object that is not stored; it only enters the map
            // through generateConnectionInfo.
            conn = new RESTConnectionInfo();
        }
        
        return conn;
    }
    
    /** Retrieves RESTConnectionInfo based on existing session identifier.
     * @param sessionId session identifier to look up
     * @return RESTConnectionInfo, or null if none is registered
     */
    @Override
    public WebservicesConnectionInfo getNamedConnectionInfo(SessionIdentifier sessionId) 
    {
        String id = sessionId.getSessionId();
        WebservicesConnectionInfo conn = connInfos.get(id);

        return conn;
    }
    
    /** Removes REST sessionId and associated connection info.
     * @param sessionId REST session identifier
     */
    public static void removeConnectionInfo(String sessionId)
    {
        connInfos.remove(sessionId);
    }
    
    /**
	 * @param sessionId REST session identifier
	 * @param sslConnection SSL status of current connection
	 * @param connId connection ID
	 * @param conInfo WebservicesConnectionInfo to be populated
     */
    @Override
    public void generateConnectionInfo(String sessionId, boolean sslConnection, int connId, WebservicesConnectionInfo conInfo)
    {
        populateConnectionInfo(sessionId, sslConnection, connId, conInfo);
        // Only RESTConnectionInfo instances are stored; other types are populated but not tracked.
        if (conInfo instanceof RESTConnectionInfo)
        {
            connInfos.put(sessionId, (RESTConnectionInfo)conInfo);
        }
    }
}
