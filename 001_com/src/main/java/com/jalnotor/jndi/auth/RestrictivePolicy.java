package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Policy for delegation from an IAuthAgent
 * mayPerform() returns as follows
 * <pre>0 == (queryOp & IAuth.ALL_WRITE_OPERATIONS);</pre>
 * 
 */
public class RestrictivePolicy implements IAuthPolicy {
	
	/**
	 * Shared instance. The constructor is protected, so subclasses can still be made.
	 */
	public static final IAuthPolicy RESTRICTIVE_POLICY = new RestrictivePolicy();
	
	protected RestrictivePolicy() {
	};
	
	/**
	 * Rejects any request that includes a write bit. Example: READ|MODIFY = 0x21, and 0x21 & 0x1E0
	 * = 0x20, so it is denied. A zero queryOp is allowed.
	 */
	@SuppressWarnings("unused")
	public boolean mayPerform(
		int queryOp,
		ILazyNameClassPair target,
		ILazyNameClassPair ref,
	    IAuthAgent optionalId,
		Hashtable environment) throws NamingException {
		// No write ops, brah!
		return 0 == (queryOp & IAuth.ALL_WRITE_OPERATIONS);
	}

}
