/*
 * Keeps a static map from propagation id to client submitter; dispatch forwards a message to the
 * registered submitter, dropping it when none is registered or submit throws.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.server.server.ISubmissionToClient;

import java.util.HashMap;

public class WebserverConnector {

    private static HashMap<String,ISubmissionToClient> m_webservConns = new HashMap<String,ISubmissionToClient>();

    public static void setConnector(String propogationId,ISubmissionToClient client) {
        // A second call with the same id replaces the earlier submitter.
        m_webservConns.put(propogationId,client);           
    }
  
    
    public static void dispatch(String propagationId,IMessage message) {
        ISubmissionToClient client = m_webservConns.get(propagationId);
        if (client == null) return;
        try {
            client.submit(message);
        } catch (Exception e) {
        }
    }
}
