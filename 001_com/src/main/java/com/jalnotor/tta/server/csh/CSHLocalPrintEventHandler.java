package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;

/**
 * CSHLocalPrintEventHandler
 * This class manages processing all the Print events.  Much of this class
 * is meant to be run server side, so that if the client is disconnected,
 * at least the server can handle these events.
 *
 */
public class CSHLocalPrintEventHandler extends CSHEventHandler implements ICSHEventHandler {
// this variable is the context that we are listening events for
	protected EventContext m_ctx;
// Our local NamingListener (always the same). This is the event handler.
	NamingListener m_namingListener;

public CSHLocalPrintEventHandler() {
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
		// One naming listener is shared by every client of this handler; later calls only register
		// with the superclass.
		if (m_namingListener != null) {
			return;
		}	
		IServerPolicy sp = ServerPolicy.getServerPolicy();
		
		// Using anonymous call here, as we want to listen on folders as well - region/service/print.
		DirContext ctx = sp.getInitialTFNContext();
		
		// get the tree we want for print events.
		String context = ".../_dns/" + sp.getPeerDNSName() + 
							"/_service/sco/tta/print";
		// The lookup result is cast to EventDirContext; a context without event support fails here
		// and becomes ERR_ADD_NAMINGLISTENER.
		m_ctx = (EventDirContext) ctx.lookup(context);

		// create a print change listener.
		m_namingListener = new LocalPrintChangeHandler(adaptor, ctx);

		// Subtree scope makes jobs and components anywhere below the print folder raise events.
		SearchControls sc = new SearchControls();
	    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		((EventDirContext) m_ctx).addNamingListener("", "(|(objectclass=scottaprintjob)(objectclass=tfncomponent))",
								sc, m_namingListener);
	} catch(Exception exc) {
					m_namingListener = null;
					// Every failure, including the cast and the lookup, is wrapped under one
					// message key with the cause attached.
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
	// Nothing was registered with the naming context, so there is nothing more to undo.
	if (m_namingListener == null) {
		return;
	}
	try {
		// Only the caller's count of zero remaining listeners detaches the shared listener;
		// m_namingListener is cleared afterwards so a later add registers again.
		if (listCount == 0) {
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
	try {
		// Assumes addNamingListener succeeded at least once; otherwise m_ctx is null and the
		// failure is reported as ERR_REMOVE_NAMINGLISTENER.
		m_ctx.removeNamingListener(m_namingListener);
		m_namingListener = null;
	} catch(Exception exc) {
					throw new CSHException("ERR_REMOVE_NAMINGLISTENER", exc);
	}
}
}
