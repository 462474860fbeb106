/*
 * Turns directory naming events for print jobs into "Print" notifications. Each callback strips
 * surrounding quotes from the binding name and builds an event string with the base class's
 * generateData. It takes attributes from the binding when there is one and passes both to every
 * listener the adaptor holds for "Print". Additions and removals also update the session object's
 * print job list. When the directory reports a naming exception, the handler registers itself
 * again on the print service entry and tells the first listener.
 */
package com.jalnotor.tta.server.csh;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

class PrintChangeHandler
	extends ChangeHandler
	implements NamespaceChangeListener, ObjectChangeListener {
	
	private CSHEventAdaptor m_adaptor;
	private ClientSessionObject m_cso;
	/**
	 * Used only when namingExceptionThrown looks up the print service entry again.
	 */
	private DirContext m_ctx;

	public PrintChangeHandler(CSHEventAdaptor adaptor, ClientSessionObject cso, DirContext ctx, String eventName) {
		m_adaptor = adaptor;
		m_cso = cso;
		m_ctx = ctx;
	}

	public void objectAdded(NamingEvent evt) {
		List<CSHEventListener> listeners = m_adaptor.getListeners("Print");
		String oName = stripQuotes(evt.getNewBinding().getName());
		String data = generateData("Print", "added", oName);
		// Runs before listeners are fired, so they see the session's job list already updated.
		m_cso.addPrintJobConditionally(oName);
		SearchResult printAttrs = (SearchResult)evt.getNewBinding();
		Attributes attrs = ( printAttrs != null ? printAttrs.getAttributes() : null );
		fireToAllListeners(listeners, data, attrs);
	}

	public void objectRemoved(NamingEvent evt) {
		List<CSHEventListener> listeners = m_adaptor.getListeners("Print");
		String oName = stripQuotes(evt.getOldBinding().getName());
		m_cso.removePrintJob(oName);
		// JNDI gives a removal event no new binding, so this yields null attributes for listeners.
		SearchResult printAttrs = (SearchResult)evt.getNewBinding();
		Attributes attrs = ( printAttrs != null ? printAttrs.getAttributes() : null );
		
		String data = generateData("Print", "removed", oName);
		fireToAllListeners(listeners,data, attrs);
	}

	public void objectRenamed(NamingEvent evt) {
		List<CSHEventListener> listeners = m_adaptor.getListeners("Print");
		// A rename is reported as "changed" under the new name only; the old name is not passed
		// on.
		String oName = stripQuotes( evt.getNewBinding().getName() );
		SearchResult printAttrs = (SearchResult)evt.getNewBinding();
		Attributes attrs = ( printAttrs != null ? printAttrs.getAttributes() : null );
		
		String data = generateData("Print", "changed", oName);
		fireToAllListeners(listeners, data, attrs);
	}

	public void objectChanged(NamingEvent evt) {
		List<CSHEventListener> listeners = m_adaptor.getListeners("Print");
		String oName = stripQuotes( evt.getNewBinding().getName() );
		SearchResult printAttrs = (SearchResult)evt.getNewBinding();
		Attributes attrs = ( printAttrs != null ? printAttrs.getAttributes() : null );
		
		String data = generateData("Print", "changed", oName);
		fireToAllListeners(listeners, data, attrs);
	}

	protected void fireToAllListeners(List<CSHEventListener> listeners, String data, Attributes attrs) {
		// The two middle arguments of the base method are always null for print events.
		super.fireToAllListeners(listeners, data, null, null, attrs);
	}
	
	/* On a naming exception, look up the _service/sco/tta/print entry again, re-add ourselves
	 * as a listener on it and notify the first listener of the exception.
	 */
	public void namingExceptionThrown(NamingExceptionEvent evt ) {
		String gentype = "Print";
		List<CSHEventListener> listeners = m_adaptor.getListeners(gentype);
		// With no "Print" listeners the handler returns without registering itself again.
		if ( listeners == null || listeners.size() == 0 )
			return;
		
		EventContext ec = null;
		String fqname = "";
		try {
			fqname = m_cso.getLoginCtx().getFQName();
			// get event context on tta/print
			ec = (EventContext)(m_ctx.lookup(fqname+"/_service/sco/tta/print"));
			// Subtree scope with the filter below makes the listener fire for print job and
			// component objects anywhere beneath the print entry, not only its direct children.
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
			((EventDirContext)ec).addNamingListener("", "(|(objectclass=scottaprintjob)(objectclass=tfncomponent))", ctls, this);
			if(listeners!=null && listeners.size() > 0) {
				(listeners.get(0)).exceptionThrown();
			}
		} catch (NamingException e1) {
			// Re-registration failed; the first listener is still told of the exception.
			(listeners.get(0)).exceptionThrown();
		}
	}

	private String stripQuotes(String name) {
		// Removes at most one quote at each end: a name given as "job7" in quotes comes back as
		// job7, and a name without quotes is returned unchanged.
		if ( name.startsWith("\"") ) 
			name = name.substring(1, name.length());
		if ( name.endsWith("\"") )
			name = name.substring(0, name.length() -1);
		return name;
	}
}
