package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;

import javax.naming.NamingException;

    /**
     * Grants operations to a named entity or a role; operations outside the permitted bit mask,
     * and requests nobody here matches, are passed to the global administrator policy.
     */
    public class 
PrivatePolicy 
implements
    IAuthPolicy {

/**
 * A null name or role disables that route to access; both may be null.
 */
String	permittedName;
String	permittedRole;
int				permittedOperations;

/**
 * Creates a policy that permits all operations to an entity representing
 * the specified name, besides ApplicationServer administration.
 *
 * @param	resName
 */
public
PrivatePolicy(
	final String resName) {
	// 511 sets all nine operation bits, so every operation is within the permitted mask.
	this(resName, 511);
}

/**
 * Creates a policy that permits all operations to an entity representing
 * the specified name or performing the specified role, besides
 * ApplicationServer administration. The role may be NULL.
 *
 * @param	resName
 * @param	role
 */
public
PrivatePolicy(
	final String	resName,
	final String	role) {
	this(resName, role, 511);
}

/**
 * Creates a policy that allows certain operations on archives associated
 * with this policy to an entity representing the specified name and
 * ApplicationServer administrators.
 *
 * @param	resName
 *
 * @param	allowed		Any combination concatenated by OR of
 *							permitted operation bits.
 */
public
PrivatePolicy(
	final String	resName,
	final int				allowed) {
	this(resName, null, allowed);
}

/**
 * Creates a policy that allows certain operations to an entity representing
 * the specified name and an entity representing permissions of the
 * specified role. Operations outside the permitted ones are left to the
 * ApplicationServer administration policy.
 *
 * @param	resName
 *
 * @param	role
 * @param	allowed		Any combination concatenated by OR of
 *							permitted operation bits.
 */
public
PrivatePolicy(
	final String	resName,
	final String	role,
	final int				allowed) {
	super();
	permittedName			= resName;
	permittedRole			= role;
	permittedOperations		= allowed;
}

@Override
public boolean
mayPerform(
	final int					operation,
	final ILazyNameClassPair	oldBinding,
	final ILazyNameClassPair	newBinding,
	final IAuthAgent			user,
	final Hashtable				environment)
throws
    NamingException {
	// Any requested bit outside the mask means the whole request is decided by the global
	// administrator, e.g. 0x200 with mask 0x1ff.
	if (0 != (operation & ~permittedOperations))
	{	return GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(operation,
																					oldBinding, newBinding, user, environment);
	}

	//	read operations are open to read-only administrators
	if ( 0 != (operation & 0x1f)
		&& ReadOnlyAdminPolicy.READONLYADMIN_POLICY.mayPerform(operation,
                                                                        oldBinding, newBinding, user, environment)
	)
	{	return true;
	}


	// The name is matched against the user through the agent, not by string comparison.
	if ((permittedName != null)
		&& (user.representsName(environment, permittedName))
	)
	{	return true;
	}



	if ((permittedRole != null)
		&& (user.performsRole(environment, permittedRole))
	)
	{	return true;
	}
	// Unmatched requests fall back to global administrators rather than being denied outright.
	return GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(operation,
			            				oldBinding, newBinding, user, environment);
}
}
