package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * This class is the most unauthorised authentication agent.
 * mayPerform() is always true.  That's it.  
 * Most of the IAuthAgent methods return empty arrays, false or null
 * @see IPermissiveAuthAgent
 *
 */
public final class PermissiveAuthAgent
	extends AnonymousAuthAgent
	implements IPermissiveAuthAgent {
	/**
	 * Shared instance. The constructor is private and the class final, so this is the only
	 * PermissiveAuthAgent.
	 */
	public static final IAuthAgent PERMISSIVE_AGENT =
		new PermissiveAuthAgent();

	/**
	 * Inherits the no-op login() from AnonymousAuthAgent, so contexts passed in are not registered
	 * and logout() has nothing to close.
	 */
	private PermissiveAuthAgent() {
		super();
	}

	/**
	 * <p>Grants permission ("No checks", brah).
	 */
	@SuppressWarnings("unused")
	public boolean mayPerform(
		int op,
		ILazyNameClassPair target,
		ILazyNameClassPair ref,
	    IAuthPolicy policy,
		Hashtable thisEnv) 
	throws NamingException {
		// No checks, brah!
		return true;
	}

}
