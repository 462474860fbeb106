package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Authorization and access control based on specific necessary roles
 * versus just 'Global Admin' role.
 *
 *
 */
public class PermissiveGlobalAdminPolicy implements IAuthPolicy
{
	public final static IAuthPolicy PERMISSIVE_GLOBALADMIN_POLICY =
		new PermissiveGlobalAdminPolicy();

	protected PermissiveGlobalAdminPolicy() {
	}

	/**
	 * This interface method checks to see if the this object contains
	 * sufficient permissions to perform the requested task. This supports
	 * compound naming.
	 * Two ILazyNameClassPair objects may be given to this method.
	 * One or the other must represent this object. The other one is the
	 * reference object.
	 * Note, this call does not check to ensure that the required
	 * reference object exists. The effect it has is to limit the callers
	 * abilities.
	 * <p>
	 * This method may be called as frequently as possible without
	 * need to use any caching mechanisms.
	 *
	 * @throws javax.naming.NamingException There should only be
	 *	throwable if no access is permitted.
	 */
	public boolean mayPerform(int op, ILazyNameClassPair filter, ILazyNameClassPair dn,
		IAuthAgent credentials, Hashtable environment)
		throws NamingException
	{
		// 480 is 0x1e0, that is, bits 0x20 through 0x100. Requests using only other bits are
		// allowed without any role check.
		op &= 480;		// only these operations need global admin rights
		if (op == 0) {
			return true;
		}
		return GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(op, filter, dn, credentials, environment);
	}
}
