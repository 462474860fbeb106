package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 *
 * This policy relies on finding the Global Administrators role
 * in the user's current roles.
 *
 *
 */
public class GlobalAdminPolicy implements IAuthPolicy
{
	public final static IAuthPolicy GLOBALADMIN_POLICY= new GlobalAdminPolicy();
	public final static String GLOBALADMIN_ROLE= "Global Administrators";

	protected GlobalAdminPolicy() {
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
	 * @param op the operation flags
	 * @param authAgent the user performing this action
	 * @param filter structural information about the current resource, if applicable
	 * @param dn structural information, if applicable
 	 * @param environment context environment for JNDI
 	 * @throws NamingException if no access is permitted or an error is encountered.
	 */
	public boolean mayPerform(int op, ILazyNameClassPair filter, ILazyNameClassPair dn,
		IAuthAgent authAgent, Hashtable environment)
		throws NamingException
	{
		// Ignores op and the names. Only membership in the role decides.
		return authAgent.performsRole(environment, GLOBALADMIN_ROLE);
	}
}
