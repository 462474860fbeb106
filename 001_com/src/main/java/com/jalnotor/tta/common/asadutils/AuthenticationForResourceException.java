package com.jalnotor.tta.common.asadutils;

import javax.naming.AuthenticationException;

/**
 * An authentication failure tied to the ID of the resource that required it.
 */
public class AuthenticationForResourceException extends AuthenticationException
		implements ResourceAssociation {

	private static final long serialVersionUID = -7493896031197158308L;
	/**
	 * May be null. toString then prints it literally as "null".
	 */
	String resourceID;

	public AuthenticationForResourceException() {
		super();
	}
	
	public AuthenticationForResourceException(String s) {
		this(s, null);
	}
	
	public AuthenticationForResourceException(String s, String resource) {
		super(s);
		resourceID = resource;
	}
    
	/**
     * Returns the resource string, associated with this exception.
     * May return NULL, if nor resource was specified.
     */
	public String getResourceID() {
		return resourceID;
	}

	public String toString() {
		return super.toString() + ". Resource: " + resourceID;
	}
}
