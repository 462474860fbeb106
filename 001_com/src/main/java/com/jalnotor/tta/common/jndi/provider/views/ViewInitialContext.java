package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

/**
 * Context for operations against the TTA "view" extension of DNS.  Each view in DNS is cached by the first
 * server that find the related proprietary database, and then replicated to the other servers in the name space.
 * Replication is by DNS event processing.
 */
public class ViewInitialContext extends ViewValueContext implements ViewEventContext 
{
	/**
	 * Constructs an initial views context.
	 * @param environment Environment to be used.
	 * @throws NamingException An error has occured.
	 */
	protected ViewInitialContext (Hashtable environment) throws NamingException
	{
		super (environment, null, null);
	}

	/**
	 * Constructs an initialcontext as a copy of an initial context.
	 * @param context Context to base this on.
	 * @throws NamingException An error has occured.
	 */
	public ViewInitialContext (ViewInitialContext context) throws NamingException
	{
		super (context);
	}

	Attributes getDefaultAttributes () throws NamingException
	{
		// Cloned because the parent's attributes are shared across all contexts.
		Attributes attributes = (Attributes) super.getDefaultAttributes ().clone ();
		// The table's serial for the empty name is exposed as dataversion, which lets a replica
		// compare versions.
		attributes.put ("dataversion", Long.toString (serial ("")));
		attributes.put (simpleObjectclass ("scottasynchronisableobject"));
		return attributes;
	}

	public long serial (String name) throws NamingException
	{
		return getTable ().getSerial (name);
	}

	public long incrementSerial (String name, long version) throws NamingException
	{
		return getTable ().incrementSerial (name, version);
	}

	public void purge () throws NamingException
	{
		throw operationNotSupported ("");
	}

	public void flush () throws NamingException
	{
		getTable ().purgeTimeoutTable ();
	}
	
	public void purgeByServer (String peerName, String[] peerNames) throws NamingException
	{
		super.purgeByServer (peerName, peerNames);
	}
	
	public ViewTable getTable () throws NamingException
	{
		return super.getTable ();
	}

	/**
	 * {@inheritDoc}
	 */
	public void event (ViewVector vector, AttributeBinding oldBinding, AttributeBinding newBinding) throws NamingException
	{
		// The vector's name is cloned so that appending the binding name leaves the vector
		// untouched.
		Name contextNameNoPoint = (Name) vector.getName ().clone ();

		// A new binding alone fires an add, an old binding alone a remove, and both fire a change;
		// a call with two nulls fires nothing.
		if (oldBinding == null && newBinding != null)
		{
			contextNameNoPoint.addAll (new CompositeName (newBinding.getName ()));
			fireObjectAddedEvent (contextNameNoPoint, newBinding.getObject (), newBinding.getAttributes (), changeID ());
		}
		else if (oldBinding != null && newBinding == null)
		{
			contextNameNoPoint.addAll (new CompositeName (oldBinding.getName ()));
			fireObjectRemovedEvent (contextNameNoPoint, oldBinding.getObject (), oldBinding.getAttributes (), changeID ());
		}
		else if (oldBinding != null && newBinding != null)
		{
			// Changes are reported under the old binding's name.
			contextNameNoPoint.addAll (new CompositeName (oldBinding.getName ()));
			fireObjectChangedEvent (contextNameNoPoint, oldBinding.getObject (), oldBinding.getAttributes (), newBinding.getObject (), newBinding.getAttributes (), changeID ());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addNamingListener (Name subTarget, String filter, Object[] filterArgs, SearchControls controls, NamingListener listener) throws NamingException
	{
		// Listeners may register only on the root with subtree scope; a null controls object
		// raises a NullPointerException here unless subTarget is non-empty.
		if (!isEmpty (subTarget) || controls.getSearchScope () != SearchControls.SUBTREE_SCOPE)
		{
			throw namingException (OperationNotSupportedException.class, "Only SUBTREE_SCOPE registrations on '' are supported.", null);
		}

		super.addListener (subTarget, filter, filterArgs, controls, listener, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNamingListener (NamingListener listener) throws NamingException
	{
		super.removeListener (listener);
	}
}
