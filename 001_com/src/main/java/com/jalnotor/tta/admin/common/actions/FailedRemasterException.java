package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

/**
 * The <b>FailedRemasterException</b> is thrown where the
 * primary server cannot be changed
 */
public class FailedRemasterException extends CommandHostException {
    
    /**
     * Serial number for Serializable interface
     */
    private static final long serialVersionUID = -8793644446014056647L;
    
    /**
     * Reason given for the exception.
     */
    private static final String FAIL_REASON = "Unable to change the primary server";
    
    private Vector results;

    public FailedRemasterException(String host) {
        super(FAIL_REASON, host);
        results = new Vector();
        results.addElement(host);
    }
    
    /**
     * results must be non-null; the Vector is kept as passed, not copied.
     */
    public FailedRemasterException(Vector results) {
    
        super(FAIL_REASON, results.toString());
        this.results = results;
    }    
    
    public Vector getResults() {
        return results;
    }
}
