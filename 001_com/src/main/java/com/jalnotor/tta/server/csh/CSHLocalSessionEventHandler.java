package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Vector;

import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;

/**
 * CSHLocalSessionEventHandler
 * This class represents an object that manages the events for the Session Model.
 * Much of this class is meant to be run server side, so that if
 * the client is disconnected, at least the server can still
 * handle these events.
 *
 */
public class CSHLocalSessionEventHandler extends CSHEventHandler implements ICSHEventHandler {
	// this variable is the context that we are listening events for
	protected EventContext m_ctx;

	// Our local NamingListener (always the same). This is the event handler.
	NamingListener m_namingListener;

	// keep a list of registered names.
	Vector m_registeredNames = new Vector(0);

	// need to keep a total number of events
	int m_totalEvents;

public CSHLocalSessionEventHandler() {
	super();
}
/**
 * addNamingListener - create a listener for these events.
 *
 * @param adaptor
 *              - an adaptor object that is used to handling
 *                the resulting event.
 * @param listener
 * @exception com.jalnotor.tta.server.csh.CSHException if the listener cannot be added.
 *
 */
public void addNamingListener(CSHEventAdaptor adaptor, CSHEventListener listener)
	throws CSHException {
	
	// add info to our list of listeners for name pool
	super.addNamingListener(listener);
	
	try {
		String name = listener.getName();
		// Names are kept unique, while m_totalEvents counts every registration, duplicates
		// included.
		if (!m_registeredNames.contains(name))
			m_registeredNames.addElement(name);
		// Counted only once the listener is in place, so each add is matched by a decrement in
		// removeNamingListener.
		if (m_namingListener != null) {
			m_totalEvents++;
			return;
		}	
		IServerPolicy sp = ServerPolicy.getServerPolicy();
		
		// Using anonymous call here, as we want to listen on folders as well - region/service/session.
		DirContext ctx = sp.getInitialTFNContext ();
		
		// get the tree we want for session events.
		String context = ".../_dns/" + sp.getPeerDNSName() + 
							"/_service/sco/tta/session";
		m_ctx = (EventDirContext) ctx.lookup(context);

		// Created when none is in place; later adds reuse it and only bump the counters.
		m_namingListener = new LocalSessionChangeHandler(adaptor, ctx);
		((EventDirContext) m_ctx).addNamingListener("", EventContext.ONELEVEL_SCOPE, m_namingListener );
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
		// listCount governs only the name list; detaching from the context depends on
		// m_totalEvents.
		if (listCount == 0)
			m_registeredNames.removeElement(namingListener.getName());
		m_totalEvents--;
		// The context listener is dropped only when every counted registration has been removed.
		if (m_totalEvents == 0)	{
			m_ctx.removeNamingListener(m_namingListener);
			m_namingListener = null;
			if (namingListener.getDestination().equalsIgnoreCase("serversidehandler")) {
				CSHEventManager.getEventManager().getServerSideHandlerService().removeEvent(namingListener.getHandler(), namingListener.getName());
			}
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
	// Names are cleared before the try, so they are gone even if detaching fails.
	m_registeredNames.removeAllElements();

	try {
		m_ctx.removeNamingListener(m_namingListener);
		m_namingListener = null;
		// Reset only on success; a failed detach leaves the count and the listener unchanged.
		m_totalEvents = 0;
	} catch(Exception exc) {
					throw new CSHException("ERR_REMOVE_NAMINGLISTENER", exc);
	}
}
}
