/*
 * Exposes the aux server namespace ("auxserver") as a naming context on top of SingleAsadContext,
 * and turns aux server change notifications into JNDI naming events for registered listeners. The
 * connection and negotiate context handed to init are kept in static fields, so every
 * AuxServerContext built later from an environment is wired to the most recently initialised
 * connection. Incoming messages reach fireEventMessage: command 13 is decoded here, and any other
 * command goes to the superclass.
 */
package com.jalnotor.tta.common.jndi.provider.auxserver;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.tta.common.asad.AsadAuxServerChangeNotifyParamEvent;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.connection.asad.IAsadMessageAcceptorWithNotification;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.jndi.provider.asadpeer.SingleAsadContext;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

public class AuxServerContext extends SingleAsadContext {

	public final static String AUXSERVER_NAMESPACE_ID = "auxserver";
	
	/**
	 * Static, so it is shared by all instances; it stays null until init has been called once on
	 * any instance.
	 */
	private static IAsadMessageAcceptorWithNotification auxServerConnection;
	private static IAsadNegotiateContext auxServerNegotiateContext;

	public AuxServerContext(Hashtable envin) throws NamingException {
		super(envin);
		// Calls super.init rather than this.init, so building a context does not rewrite the
		// shared static fields. Contexts created before the first init are left without a
		// connection.
		if (auxServerConnection != null)
			super.init(auxServerConnection, auxServerNegotiateContext);
	}

	protected AuxServerContext(AuxServerContext actx, AsadObject aobj) throws NamingException {
		super(actx, aobj);
	}

	public AuxServerContext(AuxServerContext copy) throws NamingException {
		super(copy);
	}

	public String getNameSpaceID() throws NamingException {
		return AUXSERVER_NAMESPACE_ID;
	}

	/**
	 * Records the connection after the superclass has accepted it. If super.init throws, the
	 * statics keep their previous values.
	 */
	@Override
	public void init(IAsadMessageAcceptorWithNotification connection,
			IAsadNegotiateContext negociateContext) throws NamingException {
		super.init(connection, negociateContext);
		auxServerConnection = connection;
		auxServerNegotiateContext = negociateContext;
	}

	/**
	 * Mutates the caller's filter before delegating, so the same EvalFilter instance keeps
	 * placeholder formatting switched on after the search.
	 */
	protected NamingEnumeration unifiedSearch(Name targetName, EvalFilter filter,
			SearchControls ctrls) throws NamingException {
		filter.setFormatStringValuesAsPlaceholders(true);
		return super.unifiedSearch(targetName, filter, ctrls);
	}
	
	/**
	 * Passes null as the final argument to addListener. Listeners registered here are the targets
	 * of the events raised in fireEventMessage.
	 */
	public void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctrls, NamingListener l) throws NamingException {
		super.addListener(target, filter, filterArgs, ctrls, l, null);
	}

	/**
	 * Removes a listener that addNamingListener added to this context.
	 */
	public void removeNamingListener(NamingListener l) throws NamingException {
		super.removeListener(l);
	}

	public void fireEventMessage(XAsadMessage msg) {
		// command 13: aux server change notification
		if (msg.isValid() && msg.command().command() == 13){
			AsadAuxServerChangeNotifyParamEvent event = new AsadAuxServerChangeNotifyParamEvent(msg.param().copy());
			// Only notifications with infolevel 0 raise events. A command 13 message that is
			// invalid or has another infolevel is dropped and is not passed to the superclass.
			if (event.isValid() && (event.infolevel() == 0)) {
				try {
					AsadObject aobj_local = event.object();
					// The event name is the object's header name parsed as a composite name.
					Name targetName = new CompositeName(aobj_local.header().name().toString());
					Attributes attrs = getAttributes(aobj_local);
					Long id = event.change_id();
					// Only event codes 1, 2 and 8 raise events; any other code is ignored.
					switch (event.event()) {
					case 1: // created
						fireObjectAddedEvent(targetName, getObjectInstance(aobj_local, targetName), attrs, id);
						break;
					case 2: // deleted
						fireObjectRemovedEvent(targetName, getObjectInstance(aobj_local, targetName), attrs, id);
						break;
					case 8: // modified
						fireObjectChangedEvent(targetName, null, null, getObjectInstance(aobj_local, targetName), attrs, id);
						break;
					}
				} catch (NamingException exc) {
					// Failures are logged and not rethrown, so one bad notification does not stop
					// later ones.
					Logger.getLogger(AuxServerContext.class.getName()).log(Level.WARNING, "Could not raise naming event for aux server change notification", exc);
				}
			}
		}
		else{
			// Runs for every message that is invalid or whose command is not 13.
			super.fireEventMessage(msg);
		}
	}
	
}
