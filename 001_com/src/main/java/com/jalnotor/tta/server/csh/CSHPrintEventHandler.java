package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;

/**
 * CSHPrintEventHandler
 * This class manages processing all the Print events for a client session.
 *
 */
public class CSHPrintEventHandler extends CSHEventHandler
				implements ICSHEventHandler {
// this variable is the context that we are listening events for
	protected EventContext m_ctx;

// Our local NamingListener (always the same). This is the event handler.
	NamingListener m_namingListener;

public CSHPrintEventHandler() {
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
		boolean internal = false;
		// Internal listeners skip the print job lookup below but still share the naming listener.
		if (listener.getDestination().equalsIgnoreCase("internalhandler")) {
			internal = true;
		}
		IWebtopSessionModel wsm = WebtopSessionModel.getInstance();
		String clientId = listener.getSessionId();
		SessionIdentifier sid = new SessionIdentifier(
						listener.getSessionViewId(), false);
		ClientSessionObject clientSessionObject = 
				SOAPComponentBean.validateClientSessionObject(wsm, sid);
		// When already listening, a non-internal client still gets a fresh print job lookup.
		if (m_namingListener != null) {
			if (!internal) {
				clientSessionObject.findPrintJobs();
			}
			return;
		}
		if (!internal) {
			clientSessionObject.findPrintJobs();
		}
		// The user's own context is used, so events are limited to what that session can see.
		DirContext dc = clientSessionObject.getValidUserContext(clientId);
		
		// get the tree we want for print events.
		String context = clientSessionObject.getLoginCtx().getFQName() +
							"/_service/sco/tta/print";
		// The tree is below the session's login context, unlike the peer-wide tree in the local
		// handler.
		m_ctx = (EventDirContext) dc.lookup(context);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

	
			m_namingListener = new PrintChangeHandler(adaptor, clientSessionObject, dc, clientId);
			((EventDirContext)m_ctx).addNamingListener("", "(|(objectclass=scottaprintjob)(objectclass=tfncomponent))" , sc, m_namingListener );
		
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
		if (listCount == 0)
		{
			m_ctx.removeNamingListener(m_namingListener);
			// Cleared so a later add registers a new listener instead of returning early.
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
	// Guards against a null m_ctx when nothing was ever registered.
	if (m_namingListener == null) {
		return;
	}
	try {
		m_ctx.removeNamingListener(m_namingListener);
		m_namingListener = null;
	} catch(Exception exc) {
					throw new CSHException("ERR_REMOVE_NAMINGLISTENER", exc);
	}
}
}
