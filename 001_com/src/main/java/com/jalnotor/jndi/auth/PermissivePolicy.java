package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Policy for delegation from an IAuthAgent
 * An implementation always returns true on mayPerform() operations.
 * 
 */
public class PermissivePolicy implements IAuthPolicy {
	
	/**
	 * Shared instance. The constructor is protected, so subclasses can still be made.
	 */
	public static final IAuthPolicy PERMISSIVE_POLICY = new PermissivePolicy();
	
	protected PermissivePolicy() {
	};
	
	/**
	 * Allows every operation bitfield, including zero, and ignores the target, reference, agent
	 * and environment.
	 */
	@SuppressWarnings("unused")
	public boolean mayPerform(
		int queryOp,
		ILazyNameClassPair target,
		ILazyNameClassPair ref,
	    IAuthAgent optionalId,
		Hashtable environment) throws NamingException {
			
		// Returns true even for write operations such as DELETE and RENAME.
		return true;
	}

}
