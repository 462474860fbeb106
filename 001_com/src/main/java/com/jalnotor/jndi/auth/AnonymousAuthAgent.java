package com.jalnotor.jndi.auth;

/**
 * An AuthAgent that represents anonymous access
 * 
 */
public class AnonymousAuthAgent extends BasicAuthAgent {
	/**
	 * Shared instance. The constructor is protected, so other code uses this rather than creating
	 * its own.
	 */
	public static final IAuthAgent ANONYMOUS_AGENT = new AnonymousAuthAgent();
	
	/**
	 * Protected so that subclasses such as PermissiveAuthAgent can extend it.
	 */
	protected AnonymousAuthAgent() {};
	
	/**
	 * Doesn't track anything
	 */
	public synchronized void login(Closeable closeable, String label) {
		// No-op
	}
}
