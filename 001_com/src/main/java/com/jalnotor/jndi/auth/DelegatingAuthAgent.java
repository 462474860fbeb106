package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * An IAuthAgent implementation which delegates to another agent for implementation
 * of everything except login()/logout().
 * 
 */
public class DelegatingAuthAgent extends BasicAuthAgent {
	private static final long serialVersionUID = 6806557360645508567L;

	/**
	 * May be null after the no-argument constructor. Every delegating method, including logout()
	 * and toString(), then throws NullPointerException until setDelegateAgent is called.
	 */
	IAuthAgent delegate;

	/**
	 * Constructs an instance
	 */
	public DelegatingAuthAgent() {
	}
	
	/**
	 * Constructs an instance with a given delegate
	 * @param delegate the delegate agent that will implement managed methods
	 */
	public DelegatingAuthAgent(IAuthAgent delegate) {
		setDelegateAgent(delegate);
	}

	/**
	 * Sets the delegate agent which is used to implement the methods specified
	 * in the IAuthAgent interface
	 * @param delegate
	 * @see #getDelegateAgent()
	 */
	public void setDelegateAgent(IAuthAgent delegate) {
		// Replacing the delegate does not log out the previous one.
		this.delegate = delegate;
	}
	
	/**
	 * Gets the delegate agent which is used to implement the methods specified
	 * in the IAuthAgent interface
	 * @see #setDelegateAgent(IAuthAgent)
	 */
	public IAuthAgent getDelegateAgent() {
		return this.delegate;
		
	}

	public Object getCredentials(String resourceProviderId,
			String securityContextId, Object securityQualifier, Hashtable thisEnv)
			throws NamingException {
		return delegate.getCredentials(resourceProviderId, securityContextId,
				securityQualifier, thisEnv);
	}

	public String[] getNames(Hashtable thisEnv) throws NamingException {
		return delegate.getNames(thisEnv);
	}

	public String[] getRoles(Hashtable thisEnv) throws NamingException {
		return delegate.getRoles(thisEnv);
	}

	public String[] getRoles(Hashtable thisEnv, String name)
			throws NamingException {
		return delegate.getRoles(thisEnv, name);
	}

	/**
	 * <p> Disassociates the agent's delegate from server-side resources.
	 * <p>This implementation closes registered authenticated environment,
	 * <span class="strong">then</span> invokes delegate's logout().
	 */
	public void logout() {
		// Registered contexts are closed first, and loggedOut is set, before the delegate is told.
		// Even if the delegate throws, this agent's own contexts are already closed.
		super.logout();
		delegate.logout();
	}

	/**
	 * Delegates to the delegate
	 */
	public boolean mayPerform(int queryOp, ILazyNameClassPair target, ILazyNameClassPair optionalRef, IAuthPolicy policy,
			Hashtable thisEnv) throws NamingException {
		// Overrides the base behaviour. The delegate decides whether to consult the policy and
		// which agent it passes on.
		return delegate.mayPerform(queryOp, target, optionalRef, policy, thisEnv);
	}

	public boolean performsRole(Hashtable thisEnv, String roleName)
			throws NamingException {
		return delegate.performsRole(thisEnv, roleName);
	}

	public boolean performsRole(Hashtable thisEnv, String name, String roleName)
			throws NamingException {
		return delegate.performsRole(thisEnv, name, roleName);
	}

	public boolean representsName(Hashtable thisEnv, String target)
			throws NamingException {
		return delegate.representsName(thisEnv, target);
	}

	/**
	 * The result includes the delegate's own description.
	 */
	public String toString() {
		return "DelegatingAuthAgent->" + delegate.toString();
	}
}
