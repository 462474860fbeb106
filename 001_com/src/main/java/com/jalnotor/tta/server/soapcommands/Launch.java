/*
 * Takes launch reports over SOAP: log sends an info, error or fatal error message to
 * LaunchManager, and launchComplete passes it the client type, version, options and error status.
 * Both first check the caller, which is the loopback address or else goes to checkPrivilegedPeer.
 * Both then cut a path-style session id down to its last part and answer with an empty XML
 * response.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;

import java.util.StringTokenizer;

import javax.naming.directory.DirContext;

public class Launch extends SOAPComponentBean implements ISOAPBean {
    private static final long serialVersionUID = 7170623741655821393L;

	public Launch() { }
	
    /**
     * Keeps neither the policy nor the context, since no method here uses them.
     */
    public void beenLoaded(IServerPolicy pol, DirContext rootDirCtx){
    }
	
	public String log(SOAPConnectionInfo connInfo, String sessionId, String message, String messageType) throws SOAPCallException {

	    // Allow localhost peer
	    checkConnectionPermissions(connInfo);
	    
	    // An id starting with ".../" is cut to its last slash-separated part, so ".../views/abc"
	    // becomes "abc". Other ids are used as given.
	    if (sessionId.startsWith(".../")) {
	        sessionId = parseSessionId(sessionId);
	    }
	    // Matching ignores case. Any other message type logs nothing but still gets the normal
	    // reply.
	    if (messageType.equalsIgnoreCase("info")) {
	        LaunchManager.logInfo(sessionId, message);
	    } else if (messageType.equalsIgnoreCase("error")) {
	        LaunchManager.logError(sessionId, message);
	    } else if (messageType.equalsIgnoreCase("fatalerror")) {
	        LaunchManager.logFatalError(sessionId, message);
	    }	    

	    XMLReply replyXMLGenerator = new XMLReply();
	    replyXMLGenerator.startResponse();
	    replyXMLGenerator.endResponse();
		return replyXMLGenerator.toString();
	}
	
	public String launchComplete(SOAPConnectionInfo connInfo, String sessionId, String clientType, 
	        String clientVersion, String[] launchOptions, int errorStatus, String errorMessage) throws SOAPCallException {
	    
	    // Allow localhost peer
	    checkConnectionPermissions(connInfo);
	    
	    if (sessionId.startsWith(".../")) {
	        sessionId = parseSessionId(sessionId);
	    }
	    LaunchManager.launchComplete(sessionId, clientType, clientVersion, launchOptions, errorStatus, errorMessage);

	    XMLReply replyXMLGenerator = new XMLReply();
	    replyXMLGenerator.startResponse();
	    replyXMLGenerator.endResponse();
		return replyXMLGenerator.toString();
	}

	/**
	 * Keeps the last token, and trailing slashes give no empty token, so "a/b/" yields "b".
	 */
	private String parseSessionId(String sessionId) {
        StringTokenizer st = new StringTokenizer(sessionId, "/");
        while (st.hasMoreTokens()) {
            sessionId = st.nextToken();
        }
	   return sessionId; 
	}
	
	/**
	 * Allows requests from localhost or from privileged array peers.
	 * @throws SOAPCallException 
	 */
	private void checkConnectionPermissions( SOAPConnectionInfo connInfo ) throws SOAPCallException{
	    // Allow localhost peer
        if( connInfo.getRemoteAddress().getHostAddress().equals("127.0.0.1") ) {
            return;
        }
        
	    // Allow peer, which are part of the array
	    SOAPComponentBean.checkPrivilegedPeer( connInfo );
	}
	

}
