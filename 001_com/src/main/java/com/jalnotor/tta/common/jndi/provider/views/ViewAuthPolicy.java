/*
 * Decides whether an agent may perform an operation in the views namespace by trying checks in a
 * fixed order and returning at the first that decides. Global, read-only and session admin
 * policies come first. If the policy holds a user name, the agent must represent it. Otherwise a
 * "_user" tag in the auth or comply reference name decides. Failing both, an operation is allowed
 * only if it stays within the permitted mask and the agent holds at least one name.
 */
package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.common.jndi.auth.ReadOnlyAdminPolicy;
import com.jalnotor.tta.common.jndi.auth.SessionAdminPolicy;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

class ViewAuthPolicy implements IAuthPolicy
{
	/**
	 * A null value means no fixed user, so the reference names and the operation mask decide
	 * instead.
	 */
	private final String f_permittedName;
	private final int f_permittedOperations;

	public ViewAuthPolicy ()
	{
		f_permittedName = null;
		f_permittedOperations = 17;
	}

	public ViewAuthPolicy (String name)
	{
		f_permittedName = name;
		f_permittedOperations = 17;
	}

	public String getName ()
	{
		return f_permittedName;
	}

	public boolean mayPerform (int operation, ILazyNameClassPair authReference, ILazyNameClassPair complyReference, IAuthAgent agent, Hashtable userEnv) throws NamingException
	{
		if (GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform (operation, authReference, complyReference, agent, userEnv))
		{
			return true;
		}

		// The read-only admin policy is consulted only when the operation shares a bit with 0x1f.
		if ((operation & 0x1f) != 0)
		{
			if (ReadOnlyAdminPolicy.READONLYADMIN_POLICY.mayPerform (operation, authReference, complyReference, agent, userEnv))
			{
				return true;
			}
		}

		if (SessionAdminPolicy.SESSIONADMIN_POLICY.mayPerform (operation, authReference, complyReference, agent, userEnv))
		{
			return true;
		}

		if (f_permittedName != null)
		{
			return agent.representsName (userEnv, f_permittedName);
		}

		Boolean authReferenceOk = check (authReference, agent, userEnv);
		if (authReferenceOk != null)
		{
			return authReferenceOk.booleanValue ();
		}

		Boolean complyReferenceOk = check (complyReference, agent, userEnv);
		if (complyReferenceOk != null)
		{
			return complyReferenceOk.booleanValue ();
		}

		// With mask 17, operation 16 passes (16 & ~17 is 0), while operation 2 is refused.
		if (0 != (operation & ~f_permittedOperations))
		{
			return false;
		}

		return agent.getNames (userEnv).length > 0;
	}

	/**
	 * Returns null when the reference gives no verdict, so the caller moves on. Components are
	 * read as tag/value pairs at even positions: for "_user/u1/x" the agent must represent "u1". A
	 * final tag with no value is ignored.
	 */
	private Boolean check (ILazyNameClassPair reference, IAuthAgent agent, Hashtable env) throws NamingException
	{
		if (reference == null)
		{
			return null;
		}

		Name name = new CompositeName (reference.getNameClassPair ().getName ());

		for (int i = 0; (i + 1) < name.size (); i += 2)
		{
			if (name.get (i).equals ("_user"))
			{
				return agent.representsName (env, name.get (i+1)) ? Boolean.TRUE : Boolean.FALSE;
			}
		}

		return null;
	}
}
