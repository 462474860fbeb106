package com.jalnotor.tta.common.jndi.provider.localuser;

import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.provider.asadpeer.PeerServerContextFactory;
import com.jalnotor.tta.common.asad.AsadName;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

public class LocalUserContextFactory extends PeerServerContextFactory
{
	/**
	 * If specified in the environment, remote contexts are pointed
	 * at the object named by this prefix followed by the requested name.
	 */
	public static final String FIXED_PREFIX_PROP= "java.naming.nameprefix";

	/**
 	 * Gets the specialized PeerServerContext for the given name, given the
	 * options in the environment.
 	 */

	protected AsadObjectContext getLocalPeerServerContext(Hashtable env, CompositeName name, AsadObjectContext context, Name prefix) throws NamingException 
	{
		// A null or empty name gives the root context that caches; any other name gives a per-user
		// context that can expire.
		if (name==null || name.isEmpty())
		{
			return new InitialLocalUserContext(env, context, prefix);
		}
		else
		{
			return new LocalUserContext(env, name, context, prefix);
		}
	}

	/**
 	 * If a fixed prefix is set, renames the given context to the prefix
	 * followed by the name; otherwise defers to the default behaviour.
	 */

	protected AsadObjectContext getRemotePeerServerContext(Hashtable env, CompositeName name, AsadObjectContext context, Name prefix) throws NamingException 
	{
		// Without a fixed prefix the default remote behaviour is used.
		String cprefix= (String)env.get(FIXED_PREFIX_PROP);

		if (cprefix==null)
		{
			return super.getRemotePeerServerContext(env, name, context, prefix);
		}
		else
		{
			Name n= new CompositeName(cprefix);
			// With prefix "p" and name "u/x" the context is renamed to "p/u/x"; a null name leaves
			// just the prefix.
			if (name!=null)
				n.addAll(name);

			context.getAsadObject().header().name(new AsadName(n.toString()));
			return context;
		}
	}
}
