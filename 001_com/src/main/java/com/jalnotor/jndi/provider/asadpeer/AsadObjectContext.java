package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.tta.common.asad.AsadObject;

import javax.naming.NamingException;
import javax.naming.event.EventDirContext;

public interface AsadObjectContext extends EventDirContext {

	// The following methods expose methods that are specific to TTA naming

	public AsadObject getAsadObject() throws NamingException;

	/**
	 * Unlike getAsadObject, this setter returns an AsadObject, which is what callers receive back.
	 */
	public AsadObject setAsadObject(AsadObject object) throws NamingException;

	// Advertize methods to get the class instance

	public Object copy () throws NamingException;

	// Methods to allow the communication layer to know something about this context

	public void verifyProperties() throws NamingException;

	// Methods to allow other servers using TTA to determine server identity

	/** Return the INTERNET name of the TFN connected by this context. */
	public String remoteTFNHost() throws NamingException;


	/**
	 * Return whether the connection of this context is privileged.
	 * @throws NamingException
	 */
	public boolean isPrivileged() throws NamingException;

	/**
	 * Send a Ping.
	 * @throws NamingException 
	 */
	public void ping() throws NamingException;
}
