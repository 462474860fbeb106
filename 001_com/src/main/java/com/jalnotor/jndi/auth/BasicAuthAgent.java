package com.jalnotor.jndi.auth;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * An (optional) partial implementation of the IAuthAgent interface that shows how a closeable context
 * can be registered when logged in so that it can be closed when logged out.
 * <p>
 * A login whose context has the same resource and label as an already registered one is ignored.
 * Once the agent has been logged out, any context passed to {@link #login(Closeable, String)}
 * is closed immediately instead of being registered.
 */
public class BasicAuthAgent implements IAuthAgent, Serializable {
	private static final long serialVersionUID = -3058510538108393109L;

	/**
	 * <p>Contains name-Closeable pairs.
	 * <p>This Hashtable may be null after construction.
	 * Synchronize all accesses on this (the agent).
	 */
	Hashtable loginCtxs;
	
	/**
	 * <p>Flag to indicate whether this agent has been logged out.
	 * Is only set from false to true.
	 */
	boolean loggedOut;

	/**
	 * Constructs an instance of a BasicAuthAgent.
	 */
	protected BasicAuthAgent() {
		super();
	}

	/**
	 * Returns null when the environment has no RESOURCE_URL_PROP entry. A value that is not a
	 * String throws ClassCastException.
	 */
	protected String getResource(Hashtable thisEnvironment) {
		return (String) thisEnvironment.get(IAuthAgent.RESOURCE_URL_PROP);
	}

	/**
	 * <p>Register a Closeable context with a given label for later logout.
	 * <p>Note that this implementation consults the environment of the context before 
	 * storing the label/context pair, so ideally this implementation should only be
	 * used with trusted Closeable contexts.
	 */
	public synchronized void login(Closeable ctx, String label) {
		// An agent that has been logged out rejects further logins by closing the context.
		if (loggedOut) {
			// The context is closed here instead of being stored, because logout() has already
			// emptied the table and would never close it.
			try {
				ctx.close();
			} catch (Exception ignore) {}
			return;
		}
		// The table is created on first login, which is why logout() must allow for null.
		if (loginCtxs == null) {
			loginCtxs = new Hashtable();
		}
		String resource = null;
		// A context whose environment cannot be read is treated as having no resource.
		try {
			resource = getResource(ctx.getEnvironment());
		} catch (NamingException ignore) {}
		
		Object key;
		if (resource == null) {
			// Without a resource there is nothing to detect duplicates by, so each such login gets
			// a unique key and is always stored.
			key = new Object();	// Never equal to any other key.
		} else {
			if (label == null) {
				// With no label, the resource alone is the key. Example: two unlabelled logins to
				// the same URL keep only the first context.
				key = resource;
			} else {
				key = new ResourceNamePair(resource, label);
			}
		}
		
		// For a duplicate key the first context is kept and the new one is neither stored nor
		// closed; the caller still owns it.
		if (!loginCtxs.containsKey(key)) {
			loginCtxs.put(key, ctx);
		}
	}

	/**
	 * <p>Logout all registered Closeable contexts.
	 * <p>This implementation closes all remaining contexts.
	 * <p>Once a login is logged out, the login record is discarded.
	 */
	public synchronized void logout() {
		// Set before closing, so any later login() closes its context at once.
		loggedOut = true;
		
		// Nothing registered
		if (loginCtxs == null || loginCtxs.isEmpty()) {
			return;
		}
		
		Enumeration q = loginCtxs.elements();
		while (q.hasMoreElements()) {
			Closeable ctx = (Closeable) q.nextElement();
			// Each close failure is ignored so that the remaining contexts still get closed.
			try {
				ctx.close();
			} catch (Exception ignore) {}
		}
		loginCtxs.clear();
	}

	/**
	 * Does nothing
	 */
	@SuppressWarnings("unused")
	public void supplyFreshCredentials() {
		// No-op
	}
	
	/**
	 * Returns an empty array
	 */
	@SuppressWarnings("unused")
	public String[] getNames(Hashtable thisEnvironment) throws NamingException {
		return new String[0];
	}

	/**
	 * Returns an empty array
	 */
	@SuppressWarnings("unused")
	public String[] getRoles(Hashtable thisEnvironment) throws NamingException {
		return new String[0];
	}

	/**
	 * Returns an empty array
	 */
	@SuppressWarnings("unused")
	public String[] getRoles(Hashtable thisEnvironment, String name) throws NamingException {
		return new String[0];
	}

	/**
	 * Returns false
	 */
	@SuppressWarnings("unused")
	public boolean representsName(Hashtable thisEnvironment, String name) throws NamingException {
		return false;
	}

	/**
	 * Returns false
	 */
	@SuppressWarnings("unused")
	public boolean performsRole(Hashtable thisEnvironment, String roleName) throws NamingException {
		return false;
	}

	/**
	 * Returns false
	 */
	@SuppressWarnings("unused")
	public boolean performsRole(Hashtable thisEnvironment, String name, String roleName) throws NamingException {
		return false;
	}

	/**
	 * Returns null
	 */
	@SuppressWarnings("unused")
	public Object getCredentials(String resourceProviderId, String securityContextId, Object securityQualifier, Hashtable thisEnvironment) throws NamingException {
		return null;
	}

	
	// Convenience inner class
	static class ResourceNamePair {
		String resource; String name;
		ResourceNamePair(String resource2,String name2) {
			resource = resource2; name = name2;			
		}
		public int hashCode() {
			// Both fields must be non-null; login() only builds a pair when resource and label are
			// both present.
			return resource.hashCode() * 31 + name.hashCode();	// 31 is prime
		}
		public boolean equals(Object obj) {
			return (obj instanceof ResourceNamePair) && equals((ResourceNamePair) obj);
		}
		/**
		 * Overload taking a ResourceNamePair; equals(Object) routes pair arguments here after its
		 * type check.
		 */
		boolean equals(ResourceNamePair other) {
			return resource.equals(other.resource) && name.equals(other.name);
		}
	}

	/**
	 * <p>Delegate the decision to an IAuthPolicy.
	 */
	public boolean mayPerform(int operation, ILazyNameClassPair target, ILazyNameClassPair ref, IAuthPolicy policy, Hashtable thisEnvironment) throws NamingException {
		// Passes this agent as the identity, so the policy sees this agent rather than a
		// caller-supplied one.
		return policy.mayPerform(operation, target, ref, this, thisEnvironment);
	}
}
