package com.jalnotor.tta.common.asadutils;

/**
 * Implemented by exceptions that can name the resource involved.
 */
public interface ResourceAssociation {
    
    /**
     * Returns the resource string, associated with this exception.
     * May return NULL, if nor resource was specified.
     */
	String getResourceID();
}
