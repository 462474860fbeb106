package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.common.config.PermissiveLocalServerAuthAgent;
import com.jalnotor.tta.common.jndi.auth.PrivateUserPolicy;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingListener;

/**
 * Represents the base context of the session sub-tree in the SCOTTAnet.
 * 
 */
public abstract class SessionContext extends SimplePartialCompositeContext

{
	/**
	 * Used both as the namespace identifier and as the property prefix, so changing it changes
	 * which environment properties are read.
	 */
	private static final String NAMESPACEID = "session";
	/**
	 * Set once per context; copies share the parent's policy instance rather than building a new
	 * one.
	 */
	private PrivateUserPolicy secPol;
	private static final String SESSIONADMIN_ROLE = "SessionAdministrator";
	/**
	 * Holds a Date in the environment, not a long; unifiedSearch casts the stored value to Date.
	 */
	static final String BILLING_DATE_PROP = "provider.billing.date";
	static final String BILLING_RESET_PROP = "provider.billing.reset";

	/**
	 * The path is handed straight to the superclass, which also records the parent for name
	 * resolution.
	 */
	public SessionContext(Hashtable<?, ?> environment, SessionContext parent, String path) throws NamingException
	{
		super(environment, parent, path);
		// the namespace is private to the user so use a security policy for that
		secPol = new PrivateUserPolicy("scottasessionowner", SESSIONADMIN_ROLE, 511);
	}

	/**
	 * Copy constructor.
	 */
	public SessionContext(SessionContext parentCtx) throws NamingException
	{
		// The parent's policy is cast to PrivateUserPolicy, so a parent returning another policy
		// type would fail this copy with a ClassCastException.
		super(parentCtx);
		// the namespace is private to the user so use a security policy for that
		secPol = (PrivateUserPolicy) parentCtx.getAuthPolicy();
	}

	@Override
	public final String getNameSpaceID()
	{
		return NAMESPACEID;
	}

	@Override
	public void verifyProperties() throws NamingException
	{
		// we have no properties to check
	}

	/**
	 * Return the property prefix.
	 */
	@Override
	protected String getPropertyProtocolName()
	{
		return NAMESPACEID;
	}

	/**
	 * Returns a copy of this context for the object bound.
	 * 
	 * @param path
	 *            the atomic name to which the object is bound
	 * @return the object to resolve against (Context, TerminateContext or custom context)
	 * @exception NamingException
	 *                if the object does not exist.
	 */
	@Override
	protected Object f_lookupLink(FlatName path, Continuation contCtx) throws NamingException
	{
		// if path is non-empty, throw an exception
		if (!isEmpty(path))
		{
			// Only an empty path resolves here; any remaining name component is reported as not
			// found instead of being delegated.
			throw nameNotFound(path, contCtx);
		}

		// just return a copy as the context utilizes the EmulatorSessionModel for its data
		return copy();
	}

	/**
	 * Return all of the named attributes of this context. This method provides an alternative and more efficient way of getting
	 * the entire set of attributes than getting each individual attribute via <code>getAttributes(String)</code>. <br>
	 * <br>
	 * If <code>attrIds</code> is null, returns the entire set of attributes; else returns only the attributes that whose
	 * identifiers are in <code>attrIds</code>. Returns an empty attribute set if none of the named attributes exist. For
	 * supported attributes, refer to the descriptions of the various sub-contexts.
	 * 
	 * @param path
	 *            the atomic name of the object whose attributes are to be retrieved
	 * @param attrIds
	 *            an array of identifiers of attributes to be returned; null to return all attributes.
	 * @return the set of attributes requested.
	 * @exception NamingException
	 *                if an error occurs while retrieving the attributes.
	 */
	@Override
	protected Attributes f_getAttributes(FlatName path, String[] attrIds, Continuation contCtx) throws NamingException
	{
		// if path is non-empty, forward to appropriate child
		Attributes attrs;
		// A non-empty path goes through f_lookupLink, which throws for any non-empty path here, so
		// in this class only the empty-path branch can return normally.
		if (!isEmpty(path))
		{
			// Passing attrIds through lets the child apply its own stripping.
			attrs = ((DirContext) f_lookupLink(path, contCtx)).getAttributes("", attrIds);
		}
		else
		{
			// instantiate a SchemaBasedAttributes object for the context
			attrs = new SchemaBasedAttributes(getSchema(""));

			// add the standard objectclass attribute
			attrs.put(simpleObjectclass(new String[0]));
			// strip the attributes and return them
			attrs = stripAttributes(attrs, attrIds);
		}
		// Empty path yields only the objectclass attribute, narrowed to attrIds; a null attrIds
		// keeps everything.
		return attrs;
	}

	/**
	 * A variant of modifyAttributes() where the modifications are specified using an Attributes list.
	 * 
	 * @param path
	 *            atomic name of an object.
	 * @param mods
	 *            the modifications to be performed.
	 * @exception NamingException
	 *                if an error occurs during modification.
	 */
	@Override
	protected void f_modifyAttributes(FlatName path, ModificationItem[] mods, Continuation contCtx) throws NamingException
	{
		// The empty-path case is left to the superclass, because this context defines no
		// modifiable attributes of its own.
		if (isEmpty(path))
		{
			// there are no modifiable attributes in this context. Let the superclass handle any errors
			super.f_modifyAttributes(path, mods, contCtx);
		}
		else
		{
			// if not empty we cannot terminate the request. Forward to the child context
			((DirContext) f_lookupLink(path, contCtx)).modifyAttributes("", mods);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Set of methods to implement in support of Context,
	// SimplePartialCompositeContext, DirContext and SearchableDirContext
	// Basic Name Space Operations
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Destroy the session represented by the last atom of leafName, forwarding down the delegation hierarchy as necessary.
	 */
	@Override
	protected void f_unbind(FlatName path, Continuation contCtx) throws NamingException
	{
		// if path is empty, we are the target
		if (isEmpty(path))
		{
			// we can't unbind ourselves. Let the superclass handle the error
			super.f_unbind(path, contCtx);
		}
		else
		{
			// if not empty forward to appropriate child
			((DirContext) f_lookupLink(path, contCtx)).unbind("");
		}
	}

	/**
	 * Destroys the named context and removes it from the namespace. Removes the specified child of this context
	 * 
	 * @param path
	 *            the atomic name of the child.
	 * @throws NamingException
	 *             if error occurred while removing the context.
	 * @see javax.naming.Context#destroySubcontext(String) javax.naming.Context.destroySubcontext
	 */
	@Override
	protected void f_destroySubcontext(FlatName path, Continuation contCtx) throws NamingException
	{
		// destroy context is just an alias for unbind for the implementation.
		f_unbind(path, contCtx);
	}

	/**
	 * Adds a listener for receiving naming events fired when the object(s) targeted by name are changed.
	 * 
	 * @param name
	 *            the name of the target object that the listener is interested in. If the target is a context, the scope is
	 *            specified by searchControls
	 * @param filter
	 *            the filter of naming events of interest; null means all events on namedObject
	 * @param filterArgs
	 *            the array of arguments to be substituted into the filter
	 * @param scope
	 *            the SearchControls specifying the attribute and search scope for the listener is only used when name is a
	 *            Context
	 * @param listener
	 *            the listener that is listening for the events of interest
	 * @exception NamingException
	 *                if cannot add the listener
	 */

	@Override
	public void addNamingListener(Name name, String filter, Object[] filterArgs, SearchControls scope,
			NamingListener listener) throws NamingException
	{
		// The trailing null is passed through unchanged to the toolkit's addListener.
		super.addListener(name, filter, filterArgs, scope, listener, null);
	}

	/**
	 * Removes the given listener from receiving any naming events.
	 * 
	 * @param listener
	 *            The non-null NamingListener to remove
	 * @exception NamingException
	 *                if cannot remove the listener
	 */
	@Override
	public void removeNamingListener(NamingListener listener) throws NamingException
	{
		super.removeListener(listener);
	}

	@Override
	public IAuthPolicy getAuthPolicy()
	{
		return secPol;
	}

	/**
	 * Resets billing information; does nothing unless overridden.
	 * 
	 * @param date
	 *            Date used for the last billing reset
	 */
	protected void resetBilling(long date)
	{
	}

	/**
	 * Overridden search for enumeration of attributes and their values. If reset billing is turned on on the provider then it will
	 * be done as part of this operation
	 */
	@Override
	protected NamingEnumeration unifiedSearch(Name name, EvalFilter filter, SearchControls controls)
			throws NamingException
	{
		// check for reset billing
		if (getPropertyBoolean(BILLING_RESET_PROP, false))
		{
			// Billing reset is only allowed through the permissive local server agent; every other
			// caller gets NoPermissionException even for an otherwise valid search.
			if (!(getAuthAgent() instanceof PermissiveLocalServerAuthAgent))
			{
				// only allow searches through the permissive local server agent
				throw namingException(NoPermissionException.class, null);
			}
			NamingEnumeration sessions;
			// get exclusive control of the session model so we can go through all sessions without having any added or removed
			synchronized (WebtopSessionModel.getInstance())
			{
				// get the last date, defaulting to now
				Date date = (Date) getProperty(BILLING_DATE_PROP);
				// On the first reset the current time is used and stored, so later searches reuse
				// the same date rather than a fresh one.
				if (date == null)
				{
					date = new Date();
					// add the date in the provider
					addToEnvironment(getPropertyName(BILLING_DATE_PROP), date);
				}
				// we will need to retrieve each session object returned in order to reset it
				controls.setReturningObjFlag(true);
				// do the search
				sessions = super.unifiedSearch(name, filter, controls);

				// what we will actually return
				Vector<SearchResult> temp = new Vector<SearchResult>();

				// for every session found reset billing information
				while (sessions.hasMore())
				{
					// This cast requires every returned object to be a SessionContext, which is
					// why the returning-object flag is forced on above.
					SearchResult sr = (SearchResult) sessions.next();

					// reset
					((SessionContext) sr.getObject()).resetBilling(date.getTime());
					// add the session
					temp.addElement(sr);
				}
				// set up the results
				sessions = new SimpleListEnumerator(temp);
			}
			// The results were fully gathered inside the lock, so callers iterate a fixed snapshot
			// taken while sessions could not be added or removed.
			return sessions;
		}

		// perform as the superclass otherwise
		return super.unifiedSearch(name, filter, controls);
	}
}
