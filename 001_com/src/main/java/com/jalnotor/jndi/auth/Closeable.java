package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Interface exposing only those parts of a JNDI Context
 * required for maintaining a time-limited context.
 */
public interface Closeable {
	/**
	 * @see javax.naming.Context#getEnvironment()
	 */
	Hashtable getEnvironment() throws NamingException;

	/**
	 * @see javax.naming.Context#close()
	 */
	void close() throws NamingException;
}
