/*
 * Root naming context that maps session IDs onto live sessions of the SessionModel singleton.
 * Lookups resolve an ID to a session context. list and listBindings read the model lazily through
 * look-ahead enumerators. As a SessionModelListener, it turns the model's added, changed and
 * removed callbacks into naming events whose names are session IDs.
 */
package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.server.sessions.ISessionModel;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.SessionModelEvent;
import com.jalnotor.tta.server.sessions.SessionModelListener;
import com.jalnotor.tta.server.sessions.SessionObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Root Context that maps into active emulator sessions.
 */
public class InitialSessionContext extends SessionContext implements
        SessionModelListener
{

	/**
	 * Static, so only the first instance built with a non-null model registers. Later instances
	 * and copies get no model callbacks and fire no events of their own.
	 */
	private static boolean	registered	= false;

	public InitialSessionContext(Hashtable environment, SessionContext parent, String nameInParent) throws NamingException
	{
		super(environment, parent, nameInParent);
		registerForEvents(SessionModel.getInstance());
	}

	public InitialSessionContext(InitialSessionContext source) throws NamingException
	{
		super(source);
	}

	private Binding getBindingInstance(SessionObject sessionObject) throws NamingException
	{
		String objName = sessionObject.getSessionID();
		// The binding name is the session ID, the same name lookups accept.
		return new Binding(objName, getObjectInstance(sessionObject, new FlatName(objName)));
	}

	protected Object f_lookupLink(FlatName name, Continuation cont) throws NamingException
	{
		Object result = null;

		if (isEmpty(name))
		{
			// An empty name returns a copy of this root context.
			result = copy();
		}
		else
		{
			try
			{
				String sessionID = name.toString();

				ISessionModel model = SessionModel.getInstance();
				SessionObject object = model.getSession(sessionID);
				if (object == null)
				{
					throw nameNotFound(name,cont);
				}
				else
				{
					result = getObjectInstance(object, name);
				}
			}
			catch (IllegalArgumentException x)
			{
				// The model's IllegalArgumentException for a malformed ID is rethrown as
				// InvalidNameException.
				NamingException n = namingException(InvalidNameException.class, x, cont);
				throw n;
			}
		}
		return result;
	}

	protected NamingEnumeration f_listBindings(Continuation cont) throws NamingException
	{
		final Enumeration sessions = SessionModel.getInstance().listSessions();
		// Look-ahead enumerator: nextEl holds one prepared Binding. A null session, or one whose
		// binding fails, leaves nextEl null and the recursive call moves on, so those sessions are
		// skipped.
		Enumeration en = new Enumeration()
		{
			private Object	nextEl	= null;
			public boolean hasMoreElements()
			{
				if (nextEl != null)
				{
					return true;
				}
				else if (sessions.hasMoreElements())
				{
					nextEl = sessions.nextElement();
					if (nextEl != null)
					{
						try
						{
							nextEl = getBindingInstance((SessionObject) nextEl);
						}
						catch (NamingException e)
						{
							nextEl = null;
						}
					}
					return hasMoreElements();
				}
				else
				{
					return false;
				}
			}
			public Object nextElement() throws NoSuchElementException
			{
				// Fills the slot if needed, then clears it so the next call moves forward.
				if (hasMoreElements())
				{
					Object result = nextEl;
					nextEl = null;
					return result;
				}
				else
				{
					throw new NoSuchElementException();
				}
			}
		};
		return new SimpleListEnumerator(en);
	}

	protected NamingEnumeration f_list(Continuation cont) throws NamingException
	{
		final Enumeration sessions = SessionModel.getInstance().listSessions();
		// Unlike listBindings, no binding is built. Null sessions are skipped, and each entry
		// names SessionObjectContext as its class whatever the session type.
		Enumeration en = new Enumeration()
		{
			private Object	nextEl	= null;
			public boolean hasMoreElements()
			{
				if (nextEl != null)
				{
					return true;
				}
				else if (sessions.hasMoreElements())
				{
					nextEl = sessions.nextElement();
					return hasMoreElements();
				}
				else
				{
					return false;
				}
			}
			public Object nextElement() throws NoSuchElementException
			{
				if (hasMoreElements())
				{
					SessionObject result = (SessionObject) nextEl;
					nextEl = null;
					String name = result.getSessionID();
					return new NameClassPair(name, SessionObjectContext.class.getName());
				}
				else
				{
					throw new NoSuchElementException();
				}
			}
		};
		return new SimpleListEnumerator(en);
	}

	public void sessionAdded(SessionModelEvent event)
	{
		try
		{
			// A NamingException while building the binding drops the event.
			SessionObject added = event.getNewObject();
			Binding binding = getBindingInstance(added);
			fireObjectAddedEvent(
				new CompositeName(binding.getName()),
				binding.getObject(),
				null,
				changeID());
		}
		catch (NamingException e)
		{
			// silently dropped
		}
	}

	public void sessionChanged(SessionModelEvent event)
	{
		try
		{
			SessionObject oldObj = event.getOldObject();
			// The event is named after the old binding.
			Binding oldBinding = getBindingInstance(oldObj);
			SessionObject newObj = event.getNewObject();
			Binding newBinding = getBindingInstance(newObj);
			fireObjectChangedEvent(
				new CompositeName(oldBinding.getName()),
				oldBinding.getObject(),
				null,
				newBinding.getObject(),
				null,
				changeID());
		}
		catch (NamingException e)
		{
			// silently dropped
		}
	}

	public void sessionRemoved(SessionModelEvent event)
	{
		try
		{
			SessionObject removed = event.getOldObject();
			Binding binding = getBindingInstance(removed);
			fireObjectRemovedEvent(
				new CompositeName(binding.getName()),
				binding.getObject(),
				null,
				changeID());
		}
		catch (NamingException e)
		{
			// silently dropped
		}
	}

	private void registerForEvents(ISessionModel model)
	{
		if (!registered)
		{
			// A null model leaves the flag unset, so a later instance can still register.
			if (model != null)
			{
				model.addListener(this);
				registered = true;
			}
		}
	}
}
