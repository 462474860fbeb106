/*
 * Logs naming-listener additions and removals under the CSH log policy, using "*" for both session
 * and name when everything is removed, and keeps no state of its own.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.log.LogEvent;

public class CSHEventHandler {
    
    /**
     * Writes the log entry only when the policy's event is enabled.
     */
    public void addNamingListener (CSHEventListener listener) {
        LogEvent log = CSHLogPolicy.POLICY.addNamingListenerEvent();
        if (log.test()){
            log.log(CSHLogPolicy.POLICY.addNamingListenerMessage(listener.getSessionId(),listener.getName()));
	}
    }
    
    public void removeNamingListener (CSHEventListener listener) {
        LogEvent log = CSHLogPolicy.POLICY.removeNamingListenerEvent();
        if (log.test()){
            log.log(CSHLogPolicy.POLICY.removeNamingListenerMessage(listener.getSessionId(),listener.getName()));
	}
    }
    
    public void removeAllListeners ()
    throws CSHException {
        LogEvent log = CSHLogPolicy.POLICY.removeNamingListenerEvent();
        if (log.test()){
            log.log(CSHLogPolicy.POLICY.removeNamingListenerMessage("*", "*"));
	}
    }
}
