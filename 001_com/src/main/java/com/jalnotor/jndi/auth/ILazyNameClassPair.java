package com.jalnotor.jndi.auth;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * Interface for accessing the NameClassPair object of this item
 * 
 */
public interface ILazyNameClassPair {
	/**
	 * Named lazy, so an implementation may fetch the pair only when this is called. That can throw
	 * NamingException.
	 */
	public NameClassPair getNameClassPair() throws NamingException;
}
