package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.NamingListener;

/**
 * CSHWebtopEventHandler
 * This class represents an object that manages the events for the Webtop context
 * of a client session.
 *
 */
public class CSHWebtopEventHandler extends CSHEventHandler
				implements ICSHEventHandler {
					
// this variable is the context that we are listening events for
	protected EventContext m_ctx;

// Our local NamingListener (always the same). This is the event handler.
	NamingListener m_namingListener;
	
// the Listener registered names
	List<String> m_registeredNames = new ArrayList<String>(3);
	
	/**
	 * Counts every add, duplicate names included; it must reach zero before the context listener
	 * is dropped.
	 */
	int m_totalEvents;

public CSHWebtopEventHandler() {
	super();
}
/**
 * addNamingListener - create a listener for these events.
 *
 * @param adaptor
 *              - an adaptor object that is used to handling
 *                the resulting event.
 * @param clientListener
 * @exception com.jalnotor.tta.server.csh.CSHException if the listener cannot be added.
 *
 */
public void addNamingListener(CSHEventAdaptor adaptor, CSHEventListener clientListener)
	throws CSHException {
	// add info to our list of listeners for name pool
	super.addNamingListener(clientListener);
	try {
		String name = clientListener.getName();
		if (!m_registeredNames.contains(name))
			m_registeredNames.add(name);
		// Counted only once the listener is in place, so each add has a matching decrement.
		if (m_namingListener != null) {
			m_totalEvents++;
			return;
		}
		
		String clientId = clientListener.getSessionId();
		SessionIdentifier sid = new SessionIdentifier(
						clientListener.getSessionViewId(), false);
		ClientSessionObject clientSessionObject = 
				SOAPComponentBean.validateClientSessionObject(
					WebtopSessionModel.getInstance(), sid);
		DirContext dc = clientSessionObject.getValidUserContext(clientId);
		// Events come from the session's webtop context, not from a directory lookup.
		m_ctx = (EventContext) clientSessionObject.getWebtopContext(clientId);	
		m_namingListener = new WebtopChangeHandler(this, adaptor, dc, clientId,
				clientSessionObject);
				
		// flatten out the listeners to all children
		m_ctx.addToEnvironment("java.naming.webtop.flatten", "true");
		
		// One-level scope; the flatten property above is set first so it applies when this
		// registration is made.
		m_ctx.addNamingListener("", EventContext.ONELEVEL_SCOPE, m_namingListener );
		m_totalEvents++;
		
	} catch(Exception exc) {
					m_namingListener = null;
					throw new CSHException("ERR_ADD_NAMINGLISTENER", exc);
	}
}
/**
 * removeNamingListener - remove listener
 *
 * @param namingListener
 * @exception com.jalnotor.tta.server.csh.CSHException if the listener cannot be removed.
 *
 */
public void removeNamingListener(CSHEventListener namingListener, int listCount)
	throws CSHException {
	super.removeNamingListener(namingListener);
	if (m_namingListener == null) {
		return;
	}
	try {			
		// listCount controls only the name list; detachment follows m_totalEvents.
		if (listCount == 0)
			m_registeredNames.remove(namingListener.getName());
		m_totalEvents--;
		if (m_totalEvents == 0)
		{
			m_ctx.removeNamingListener(m_namingListener);
			m_namingListener = null;
		}
	} catch(Exception exc) {
					throw new CSHException("ERR_REMOVE_NAMINGLISTENER", exc);
	}
}
/**
 * removeAllListeners - remove all listeners
 *
 * @exception com.jalnotor.tta.server.csh.CSHException if the listeners cannot be removed.
 * 
 */
public void removeAllListeners()
				throws CSHException {
	super.removeAllListeners();
	// Names are cleared even when no naming listener is active.
	m_registeredNames.clear();
	if (m_namingListener == null) {
		return;
	}
	try {
		m_ctx.removeNamingListener(m_namingListener);
		m_namingListener = null;
		// Reset only after a successful detach.
		m_totalEvents = 0;
	} catch(Exception exc) {
					throw new CSHException("ERR_REMOVE_NAMINGLISTENER", exc);
	}
}

/**
 * Returns the live list, so caller changes affect this handler's registrations.
 */
public List<String> getRegisteredListeners() {
	return m_registeredNames;
}
}
