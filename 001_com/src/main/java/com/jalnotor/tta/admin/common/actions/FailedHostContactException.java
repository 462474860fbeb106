/*
 * Carries one host or a Vector of hosts that could not be contacted, passing the reason and the
 * hosts' string form to CommandHostException. Each constructor leaves results non-null: the
 * single-host constructors wrap the host in a new one-element Vector.
 */
package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

/**
 * The <b>FailedHostContactException</b> is thrown where the
 * executor fails to contact the specified host
 */
public class FailedHostContactException extends CommandHostException {
    
    private static final long serialVersionUID = 4420607979093720215L;
    
    /**
     * Default reason for exception if one is not given.
     */
    private static final String DEFAULT_REASON_HOST = "could not contact specified host";
    private static final String DEFAULT_REASON_HOSTS = "could not contact specified hosts";
    
    private Vector results;
    
    public FailedHostContactException(String p_reason, Vector results) {
        // A null results Vector throws NullPointerException here, before the superclass is built.
        super(p_reason, results.toString());
        this.results = results;
    }
    
    public FailedHostContactException(Vector results) {
    
        // Uses the plural default reason, as this constructor takes several hosts.
        this(DEFAULT_REASON_HOSTS, results);
    }
   
    public FailedHostContactException(String p_reason, String host) {
        super(p_reason, host);
        results = new Vector();
        results.addElement(host);
    }
    
    public FailedHostContactException(String host) {
    
        this(DEFAULT_REASON_HOST, host);
    }
    
    public Vector getResults() {
        return results;
    }
}
