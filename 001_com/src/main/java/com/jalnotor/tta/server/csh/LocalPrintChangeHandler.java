/*
 * Relays directory naming events on print entries to the adaptor's "Print" listeners. Each
 * callback reads the binding name, builds the event data with generateData("Print", action, name)
 * and passes the binding's attributes to ChangeHandler.fireToAllListeners with no session id. Any
 * failure inside a callback is swallowed, so a malformed event is dropped without notice. When the
 * naming connection fails, the listener is registered again on the peer's print service context,
 * but only while some listener remains for "Print".
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

class LocalPrintChangeHandler extends ChangeHandler implements NamespaceChangeListener, ObjectChangeListener
{
	private CSHEventAdaptor m_adaptor;
	/**
	 * Context used to look up the print service again after a naming exception.
	 */
	private DirContext m_ctx;

	public LocalPrintChangeHandler(CSHEventAdaptor parent, DirContext ctx)
	{
		m_adaptor = parent;
		m_ctx = ctx;
	}

	@Override
	public void objectChanged(NamingEvent evt)
	{
		try
		{
			String term = evt.getNewBinding().getName();
			List<CSHEventListener> list = m_adaptor.getListeners("Print");
			Attributes updatedAtts = ((SearchResult) evt.getNewBinding()).getAttributes();
			fireToAllListeners(list, generateData("Print", "changed", term), updatedAtts);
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
			String term = evt.getNewBinding().getName();
			List<CSHEventListener> list = m_adaptor.getListeners("Print");
			Attributes updatedAtts = ((SearchResult) evt.getNewBinding()).getAttributes();
			fireToAllListeners(list, generateData("Print", "added", term), updatedAtts);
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
			// A removal has only the old binding, so both the name and the attributes come from
			// it.
			String term = evt.getOldBinding().getName();
			List<CSHEventListener> list = m_adaptor.getListeners("Print");
			Attributes updatedAtts = ((SearchResult) evt.getOldBinding()).getAttributes();
			fireToAllListeners(list, generateData("Print", "removed", term), updatedAtts);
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
			// A rename is reported as "changed" with the old name but the new binding's
			// attributes.
			String term = evt.getOldBinding().getName();
			List<CSHEventListener> list = m_adaptor.getListeners("Print");
			Attributes updatedAtts = ((SearchResult) evt.getNewBinding()).getAttributes();
			fireToAllListeners(list, generateData("Print", "changed", term), updatedAtts);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void namingExceptionThrown(NamingExceptionEvent evt)
	{
		// If there are no listeners, don't reestablish the link.
		if (m_adaptor.getListeners("Print").size() == 0)
			return;

		// Failures to reestablish the listener are ignored.
		try
		{
			String peerDNSName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
			// One-level scope delivers events for the direct children of the print service
			// context.
			EventContext ctx = (EventContext) m_ctx.lookup(".../_dns/" + peerDNSName + "/_service/sco/tta/print");
			ctx.addNamingListener("", EventContext.ONELEVEL_SCOPE, this);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * notify all listeners with the data and the attributes
	 */
	protected void fireToAllListeners(List<CSHEventListener> list, String data, Attributes atts)
	{
		// Print events carry no session id, so both middle arguments are null.
		super.fireToAllListeners(list, data, null, null, atts);
	}

}
