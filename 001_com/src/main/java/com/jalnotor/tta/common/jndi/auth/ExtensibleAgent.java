/*
 * Wraps another auth agent and lets callers store a credential per resource name. For an
 * environment whose resource has a stored credential, identity questions are answered from that
 * credential; otherwise each call goes to the wrapped agent. A stored credential carries one name
 * and no roles, and yields its value only for a matching name and method. add and clear change the
 * answers of later calls at once.
 */
package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;

import javax.naming.NamingException;

public class ExtensibleAgent extends DelegatingAuthAgent
{
	/**
	 * ExtensibleAgent is a means of injecting login
	 * credentials into the authentication framework.
	 */
	Hashtable resources = new Hashtable(2);
	private static final String[] EMPTY_STRING_ARRAY= new String[0];

	public ExtensibleAgent(IAuthAgent original)
	{
		super(original);
		// The superclass constructor has already received the argument when this check runs, since
		// it must be called first.
		if (original == null) {
			throw new IllegalArgumentException(
				"IAuthAgent arg in ExtensibleAgent constructor must not be null!");
		}
	}

	/**
	 * Add a credential for pre-populator to the cache.
	 * If a credential for a given resource exists, then
	 * it will be replaced.
	 *
	 * @param resource the resource the credential is stored for
	 * @param name the credential's user name
	 * @param method The credentials type
	 * @param credentials the credential value
	 *
	 */
	public void add(String resource, String name, String method, Object credentials)
	{
		// A second add for the same resource replaces the first credential.
		resources.put(resource, new Credential(name, method, credentials));
	}

	public void clear()
	{
		resources.clear();
	}

	protected Credential getCredential(Hashtable environment)
	{
		String resource= getResource(environment);
		// No resource in the environment means no stored credential, so callers fall back to the
		// wrapped agent.
		if (resource == null) {
			return null;
		}
		return (Credential) resources.get(resource);
	}

	public String[] getNames(Hashtable environment) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.getNames(environment);
		}
		return cred.getNames();
	}

	public String[] getRoles(Hashtable environment) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.getRoles(environment);
		}
		// A stored credential grants no roles, so role lookups return an empty array and
		// performsRole returns false.
		return EMPTY_STRING_ARRAY;
	}

	public String[] getRoles(Hashtable environment, String name) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.getRoles(environment, name);
		}
		return EMPTY_STRING_ARRAY;
	}

	public boolean representsName(Hashtable environment, String name) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred != null) {
			// Comparison ignores case, so a credential stored for "Admin" represents "admin".
			return cred.getName().equalsIgnoreCase(name);
		}
		return super.representsName(environment, name);
	}

	public boolean performsRole(Hashtable environment, String role)  throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.performsRole(environment, role);
		}
		return false;
	}

	public boolean performsRole(Hashtable environment, String role, String name) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.performsRole(environment, role, name);
		}
		return false;
	}

	public Object getCredentials(String name, String method, Object params, Hashtable environment) throws NamingException
	{
		Credential cred = getCredential(environment);
		if (cred == null) {
			return super.getCredentials(name, method, params, environment);
		}
		// Both name and method must match, ignoring case, for the stored value to come back; a
		// mismatch returns null without asking the wrapped agent.
		if (cred.getName().equalsIgnoreCase(name)) {
			return cred.getCredentials(method, params);
		}
		return null;
	}

	public boolean mayPerform(int op, ILazyNameClassPair filter, ILazyNameClassPair dn,
		IAuthPolicy policy, Hashtable environment)
		throws NamingException
	{
		// Authorization is left to the wrapped agent whether or not a credential is stored.
		return super.mayPerform(op, filter, dn, policy, environment);
	}

	public IAuthAgent getOriginal()
	{
		return getDelegateAgent();
	}

	public String toString()
	{
		return "ExtensibleAgent->" + getOriginal();
	}

	public static class Credential
	{
		String[] names;
		Object credentials;
		String method;

		public Credential(String name, String method, Object credentials)
		{
			this.names= new String[] { name };
			this.method= method;
			this.credentials = credentials;
		}

		public String getName()
		{
			return names[0];
		}

		public String[] getNames()
		{
			// Returns the internal one-element array itself.
			return names;
		}

		public Object getCredentials(String method, Object params)
		{
			// The stored method must be non-null, or this comparison throws NullPointerException.
			if (this.method.equalsIgnoreCase(method)) {
				return credentials;
			}
			return null;
		}
	}
}
