/*
 * Relays naming events on session entries to adaptor listeners chosen by entry type. Each callback
 * takes the last value of the objectClass attribute: scottawebtopsession routes to the
 * WebtopSession types, scottaapplicationsession to the EmulatorSession types, and any other class
 * is ignored. The scottasessionid attribute supplies the session id for both the event data and
 * the listener call. Failures inside callbacks are swallowed, and after a naming exception the
 * listener is registered again on the peer's session service context only while a Changed listener
 * remains.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

class LocalSessionChangeHandler extends ChangeHandler implements NamespaceChangeListener, ObjectChangeListener
{
	private CSHEventAdaptor m_adaptor;
	private DirContext m_ctx;

	public LocalSessionChangeHandler(CSHEventAdaptor parent, DirContext ctx)
	{
		m_adaptor = parent;
		m_ctx = ctx;
	}

	@Override
	public void objectChanged(NamingEvent evt)
	{
		try
		{
			Attributes attributes = ((SearchResult) evt.getNewBinding()).getAttributes();
			Attribute objectClasses = attributes.get("objectClass");
			// Only the last objectClass value decides the type, e.g. values {top,
			// scottawebtopsession} select the webtop branch.
			String obClass = objectClasses.get(objectClasses.size() - 1).toString();
			// A missing scottasessionid attribute throws inside the try, so the event is dropped.
			String attachedId = attributes.get("scottasessionid").get().toString();
			List<CSHEventListener> list = null;
			String data = null;

			if (obClass.equals("scottawebtopsession"))
			{
				list = m_adaptor.getListeners("WebtopSessionChanged");
				data = generateData("WebtopSessionChanged", "changed", attachedId);
			}
			else if (obClass.equals("scottaapplicationsession"))
			{
				list = m_adaptor.getListeners("EmulatorSessionChanged");
				// The listener type is "EmulatorSessionChanged" while the data is built with
				// "EmulatorSession" as its type.
				data = generateData("EmulatorSession", "changed", attachedId);
			}
			else
			{
				return;
			}

			// No data is sent when no listener is registered for the chosen type.
			if (list != null && list.size() > 0)
			{
				// Listeners receive the attributes after the change, and the session id is taken
				// from the same binding.
				Attributes atts = ((SearchResult) evt.getNewBinding()).getAttributes();
				fireToAllListeners(list, data, attachedId, atts);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void objectAdded(NamingEvent evt)
	{
		try
		{
			Attributes attributes = ((SearchResult) evt.getNewBinding()).getAttributes();
			Attribute objectClasses = attributes.get("objectClass");
			String obClass = objectClasses.get(objectClasses.size() - 1).toString();
			List<CSHEventListener> list = null;
			String attachedId = attributes.get("scottasessionid").get().toString();
			String data = null;

			if (obClass.equals("scottawebtopsession"))
			{
				// Additions go to the plain WebtopSession and EmulatorSession listener types, not
				// the Changed ones.
				list = m_adaptor.getListeners("WebtopSession");
				data = generateData("WebtopSession", "added", attachedId);
			}
			else if (obClass.equals("scottaapplicationsession"))
			{
				list = m_adaptor.getListeners("EmulatorSession");
				data = generateData("EmulatorSession", "added", attachedId);
			}
			else
			{
				return;
			}

			if (list != null && list.size() > 0)
				fireToAllListeners(list, data, attachedId, ((SearchResult) evt.getNewBinding()).getAttributes());
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void objectRemoved(NamingEvent evt)
	{
		try
		{
			// A removed entry exists only as the old binding, so its class, id and attributes all
			// come from it.
			Attributes attributes = ((SearchResult) evt.getOldBinding()).getAttributes();
			Attribute objectClasses = attributes.get("objectClass");
			String obClass = objectClasses.get(objectClasses.size() - 1).toString();
			List<CSHEventListener> list = null;
			String attachedId = attributes.get("scottasessionid").get().toString();
			String data = null;

			if (obClass.equals("scottawebtopsession"))
			{
				list = m_adaptor.getListeners("WebtopSession");
				data = generateData("WebtopSession", "removed", attachedId);
			}
			else if (obClass.equals("scottaapplicationsession"))
			{
				list = m_adaptor.getListeners("EmulatorSession");
				data = generateData("EmulatorSession", "removed", attachedId);
			}
			else
			{
				return;
			}

			if (list != null && list.size() > 0)
				fireToAllListeners(list, data, attachedId, attributes);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void objectRenamed(NamingEvent evt)
	{
		try
		{
			// A rename is read from the new binding and reported to the Changed listener types as
			// a "changed" event.
			Attributes attributes = ((SearchResult) evt.getNewBinding()).getAttributes();
			Attribute objectClasses = attributes.get("objectClass");
			String obClass = objectClasses.get(objectClasses.size() - 1).toString();
			List<CSHEventListener> list = null;
			String attachedId = attributes.get("scottasessionid").get().toString();
			String data = null;

			if (obClass.equals("scottawebtopsession"))
			{
				list = m_adaptor.getListeners("WebtopSessionChanged");
				data = generateData("WebtopSessionChanged", "changed", attachedId);
			}
			else if (obClass.equals("scottaapplicationsession"))
			{
				list = m_adaptor.getListeners("EmulatorSessionChanged");
				data = generateData("EmulatorSession", "changed", attachedId);
			}
			else
			{
				return;
			}

			if (list != null && list.size() > 0)
				fireToAllListeners(list, data, attachedId, ((SearchResult) evt.getNewBinding()).getAttributes());
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void namingExceptionThrown(NamingExceptionEvent evt)
	{
		// If there are no listeners, don't reestablish the link.
		List<CSHEventListener> list = m_adaptor.getListeners("EmulatorSessionChanged");
		List<CSHEventListener> webtopList = m_adaptor.getListeners("WebtopSessionChanged");
		if (list.size() == 0 && webtopList.size() == 0)
			return;

		// Failures to reestablish the listener are ignored.
		try
		{
			String peerDNSName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
			EventContext ctx = (EventContext) m_ctx.lookup(".../_dns/" + peerDNSName + "/_service/sco/tta/session");
			// One-level scope delivers events for the direct children of the session service
			// context.
			ctx.addNamingListener("", EventContext.ONELEVEL_SCOPE, this);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * notify all listeners with the data and the session id
	 */
	protected void fireToAllListeners(List<CSHEventListener> list, String data, String sesId, Attributes atts)
	{
		// The session id goes in the third argument; the fourth is always null here.
		super.fireToAllListeners(list, data, sesId, null, atts);
	}

}
