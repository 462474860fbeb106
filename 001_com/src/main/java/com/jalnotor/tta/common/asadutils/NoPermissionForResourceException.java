package com.jalnotor.tta.common.asadutils;

import javax.naming.NoPermissionException;

public class NoPermissionForResourceException extends NoPermissionException 
		implements ResourceAssociation {
	
	/**
	 * Null when no resource was given.
	 */
	String resourceID;

	public NoPermissionForResourceException() {
		super();
	}
	
	public NoPermissionForResourceException(String s) {
	    this(s, null);
	}
	
	public NoPermissionForResourceException(String s, String resource) {
		super(s);
		resourceID = resource;
	}
    
    /**
     * Returns the resource string, associated with this exception.
     * May return NULL, if nor resource was specified.
     */
	public String getResourceID () {
		return resourceID;
	}

	public String toString() {
		// An absent resource prints as "Resource: null".
		return super.toString() + ". Resource: " + resourceID;
	}

}
