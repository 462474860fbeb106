package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;

/**
 * Authorization and access control based on specific necessary roles
 * versus just 'Global Admin' role.
 *
 *
 */
public class FileArchiveAdminPolicy implements IAuthPolicy
{
	/**
	 * A bit mask of operations the policy allows for a user acting on their own name.
	 */
	int permittedOperations;
	String permittedRole;

	protected FileArchiveAdminPolicy()
	{
		this(1, null);
	}

	protected FileArchiveAdminPolicy(String roleName)
	{
		this(1, roleName);
	}

	/**
	 * @param ops the operation flags permitted
	 *        Operations not specified here must satisfy GlobalAdmin policy
	 * @param roleName if not null, the role designation permitted to
	 *        user.
	 */
	protected FileArchiveAdminPolicy(int ops, String roleName)
	{
		permittedOperations= ops;
		permittedRole= roleName;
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
	 * @param filter structural information about the current resource, if applicable
	 * @param dn structural information, if applicable
	 * @throws javax.naming.NamingException There should only be
	 *	throwable if no access is permitted.
	 */
	public boolean mayPerform(int op, ILazyNameClassPair filter, ILazyNameClassPair dn,
		IAuthAgent credentials, Hashtable environment)
		throws NamingException
	{
		boolean result= false;

		// check full Administrative privilege first
		result= credentials.performsRole(environment, permittedRole) ||
			GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(op, filter, dn, credentials, environment);

		// The following section of code is for permitting last minute
		// overrides of the administrative policy and permissions.
		if ((op & 0x1f) != 0) {
			result |= ReadOnlyAdminPolicy.READONLYADMIN_POLICY.
				mayPerform(op, filter, dn, credentials, environment);
		}
		if (result) {
			return result;
		}

		// next check operations
		if (0 != (op & ~permittedOperations)) {
			return false; // not allowed to perform this operation
		}

		// check that the user is the one named by each given name
		if (filter != null) {
			CompositeName name= new CompositeName(filter.getNameClassPair().getName());
			// The first component of each given name must be the caller's own name.
			if (name.size() < 1 || !credentials.representsName(environment, name.get(0))) {
				return false;
			}
		}
		if (dn != null) {
			CompositeName name= new CompositeName(dn.getNameClassPair().getName());
			if (name.size() < 1 || !credentials.representsName(environment, name.get(0))) {
				return false;
			}
		}

		// permitted only if at least one name was checked
		return filter != null || dn != null;
	}
}
