/*
 * Represents one user entry, reached by a non-empty name. Its spliceName returns 0 for every name.
 * It reports itself expired once a lifetime shared by all instances has passed since the object
 * was built, and the root context's cache uses that to drop it.
 */
package com.jalnotor.tta.common.jndi.provider.localuser;

import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

public class LocalUserContext extends CommonLocalUserContext implements TerminalContext, CacheableUserContext
{
	long creationTime=System.currentTimeMillis();
	/**
	 * Set once by the first constructor from "cache.ttl" in seconds (default 150, giving 150000
	 * ms); later environments cannot change it.
	 */
	static Long LIFETIME=null;

	protected LocalUserContext(Hashtable env, CompositeName name, AsadObjectContext asadContext, Name prefix) throws NamingException 
	{
		super(env, name, asadContext, prefix);
		synchronized(LocalUserContext.class)
		{
			if (LIFETIME==null)
				LIFETIME=1000L*getPropertyInteger("cache.ttl", 150);
		}
	}

	public LocalUserContext(LocalUserContext that) throws NamingException
	{
		// The field initialiser runs here too, so a copy starts a new lifetime.
		super(that);
	}

	public int spliceName(Name name) throws NamingException
	{
		return 0;
	}

	/**
	 * Checks whether this context/object has expired.
	 * @return true if expired
	 */
	public boolean hasExpired()
	{
		// Created at time t with the default, it expires once the clock passes t + 150000.
		return (creationTime+LIFETIME.longValue()<System.currentTimeMillis());
	}
}
