/*
 * Builds the permission behaviour shared by the local user contexts on top of the peer server
 * context. Any operation is allowed only when the auth agent reports at least one name and the
 * restrictive policy also agrees. Searches limited to the object itself are checked against right
 * 8 on this context and answered by unifiedSearch. Searches with any other scope go to the parent.
 */
package com.jalnotor.tta.common.jndi.provider.localuser;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.auth.RestrictivePolicy;
import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.provider.asadpeer.PeerServerContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**
 * The common code for LocalUserContext and InitialLocalUserContext
 */

public class CommonLocalUserContext extends PeerServerContext
{
	/**
	 * Denies the operation if the authenticated auth agent has no names,
	 * else defers to the restrictive policy
	 */

	static IAuthPolicy AUTH_POLICY= new IAuthPolicy()
	{
		public boolean mayPerform(int right, ILazyNameClassPair uc, ILazyNameClassPair tc, IAuthAgent aa, Hashtable env) throws NamingException
		{
			// The && short-circuits, so the restrictive policy is never asked when the agent has
			// no names.
			return (aa.getNames(env).length>0) && RestrictivePolicy.RESTRICTIVE_POLICY.mayPerform(right, uc, tc, aa, env);
		}
	};

	protected CommonLocalUserContext(Hashtable env, CompositeName name, AsadObjectContext asadContext, Name prefix) throws NamingException 
	{
		super(env, name, asadContext, prefix);
		// Only this constructor turns checking on; the copy constructor sets nothing here and
		// takes whatever super(that) leaves.
		doPermissionChecking= Boolean.TRUE;
	}

	public CommonLocalUserContext(CommonLocalUserContext that) throws NamingException
	{
		super(that);
	}

	protected IAuthPolicy getAuthPolicy() throws NamingException
	{
		return AUTH_POLICY;
	}

	protected NamingEnumeration pc_search(CompositeName name, String filter, Object[] filterArgs, SearchControls cons, Continuation cont) throws NamingException
	{
		// Object scope bypasses the parent's search, so the permission check has to happen before
		// unifiedSearch.
		if (cons.getSearchScope()==SearchControls.OBJECT_SCOPE)
		{
			checkPermission(8, name, this, null, null, null, null, cont);
			return unifiedSearch(name, filter, filterArgs, cons);
		}
		else
		{
			return super.pc_search(name, filter, filterArgs, cons, cont);
		}
	}
}
