package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;

import javax.naming.NamingException;

/**
 * Interface to the view specific event functionality.
 */
public interface ViewEventContext extends SynchronisableContext
{
	/**
	 * Propogates events to listeners.
	 * @param vector Naming vector of the event.
	 * @param oldBinding Old binding (null if there isn't an old binding).
	 * @param newBinding New binding (null if there isn't a new binding).
	 * @throws NamingException An error has occured.
	 */
	void event (ViewVector vector, AttributeBinding oldBinding, AttributeBinding newBinding) throws NamingException;

	/**
	 * Purges all records by the server.
	 * This could be with a loopback and we would acutally purge ourselves.
	 * @param peerName The peer name.
	 * @param peerNames The peer list.
	 * @throws NamingException An error has occured.
	 */
	void purgeByServer (String peerName, String[] peerNames) throws NamingException;

	/**
	 * Gets the table.
	 * @return The table.
	 * @throws NamingException An error has occured.
	 */
	ViewTable getTable () throws NamingException;
}
