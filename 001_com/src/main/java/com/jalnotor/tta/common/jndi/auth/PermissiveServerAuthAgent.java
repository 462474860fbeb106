package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IPermissiveAuthAgent;
import com.jalnotor.jndi.auth.PermissiveAuthAgent;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * PermissiveServerAuthAgent wraps the
 * PermissiveAuthAgent, adding the
 * capability of obtaining credentials from
 * the server's passcache JNDI context.
 *
 *
 */
public class PermissiveServerAuthAgent extends ExtensibleAgent
	implements IPermissiveAuthAgent
{
	/**
	 * The listener is transient, so a deserialized agent does not listen for passcache changes.
	 */
	private static final long serialVersionUID = 7857449529592362860L;
	/**
	 * Resources with no cached password are kept here so later lookups skip the passcache. The
	 * list is emptied whenever the passcache changes.
	 */
	Vector mismatches= new Vector();
	private transient PasscacheListener listener;

	/**
	 * Construct a new AuthAgent.
	 * @param ctx the JNDI context
	 */
	public PermissiveServerAuthAgent(Context ctx) throws NamingException {
		super(PermissiveAuthAgent.PERMISSIVE_AGENT);

		// Obtain a search context for the passcache and listen for its changes
		EventDirContext passcache= (EventDirContext) ctx.lookup(".../_service/sco/tta/passcache");
		listener= new PasscacheListener(passcache);
		listener.register();
	}

	/**
 	 * Constructs an agent that does not listen for passcache changes.
	 */
	public PermissiveServerAuthAgent(Context ctx, boolean chicken) throws NamingException
	{
		// Both arguments are unused, and no listener is created, so logout has nothing to
		// deregister.
		super(PermissiveAuthAgent.PERMISSIVE_AGENT);
	}

	/**
	 * Returns the names for the environment. When none are known, the
	 * cached password for the resource is looked up in the passcache and
	 * added as a credential. Resources without a cached password are
	 * remembered and not looked up again.
	 *
 	 * @throws NamingException if the passcache lookup fails
	 */
	public String[] getNames(Hashtable environment) throws NamingException
	{
		String[] result = super.getNames(environment);
		if (result.length == 0)
		{
			String resource = getResource(environment);
			// skip resources already known to have no cached password
			if (resource != null && !mismatches.contains(resource))
			{
				CompositeName ctx = new CompositeName(".../_service/sco/tta/passcache");
				ctx.add(".../_array"); ctx.add(resource);
				StringPair pair = PasscacheRead.getCachedPassword(ctx);
				if (pair == null)
				{
					mismatches.addElement(resource);
				}
				else
				{
					super.add(resource, pair.getThirdTierUserName(), "simple", pair.getPassword());
					// This recursion ends because the credential just added makes super.getNames
					// return one name.
					result = getNames(environment);
				}
			}
		}
		return result;
	}

  	public Object getCredentials(String name, String method, Object params, Hashtable environment)
		throws NamingException
	{
		// make sure that the credentials are actualized
		getNames(environment);
		return super.getCredentials(name, method, params, environment);
	}

	public synchronized void logout() {
		super.logout();
		try {
			if (listener != null) {
				listener.deregister();
			}
		} catch (NamingException eNaming) {
		}
	}

	/*---------------------------------------------
	 *  Object methods
	 */
	public String toString()
	{
		return "PermissiveServerAuthAgent";
	}

	// internal classes

	/**
 	 * Listener for Pass Cache updates.
 	 */
	class PasscacheListener implements NamespaceChangeListener, ObjectChangeListener
	{
		EventDirContext passcacheCtx;
		SearchControls searchControls;
		boolean registered;

		public PasscacheListener(EventDirContext passcacheCtx) {
			this.passcacheCtx= passcacheCtx;
			searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}
		public void register() throws NamingException {
			registered= true;
			passcacheCtx.addNamingListener(
				"",
				"(:dn:={0})",
				new Object[] { ".../_array"},
				searchControls,
				this);
		}
		public void deregister() throws NamingException {
			registered= false;
			passcacheCtx.removeNamingListener(this);
		}
		// naming exception: clear and register again
		public void namingExceptionThrown(NamingExceptionEvent e) {
			try {
				// Re-registers only when there was no explicit deregister. After logout the
				// listener stays silent.
				if (registered) {
					clearCredentials();
					register();
				}
			} catch (NamingException x) {
				x.printStackTrace();
			}
		}
		// namespace change listeners
		public void objectAdded(NamingEvent e) {
			clearCredentials();
		}
		public void objectRemoved(NamingEvent e) {
			clearCredentials();
		}
		public void objectRenamed(NamingEvent e) {
			clearCredentials();
		}
		// object change listener
		public void objectChanged(NamingEvent e) {
			clearCredentials();
		}
		/**
		 * Any change anywhere under the array subtree drops every injected credential, not just
		 * the affected resource.
		 */
		void clearCredentials() {
			// just clear the cached credentials and logout
			mismatches.removeAllElements();
			// reset with new credentials next login.
			PermissiveServerAuthAgent.this.clear();
			// This logout keeps this listener registered, so later changes are still observed.
			PermissiveServerAuthAgent.super.logout();
		}
	}
}
