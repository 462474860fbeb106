/*
 * Declares the per-connection storage that Asad request handlers use. It holds directory contexts
 * keyed by actor id, naming enumerations and naming listeners keyed by Asad request id, and the
 * SKID server context that carries authentication state from one login request to the next. The
 * interface fixes only the keys; implementations decide how the tables are kept.
 */
package com.jalnotor.tta.server.server.asad;

import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.raw.INegotiateContext;
import com.jalnotor.tta.server.glue.IListenerRecord;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Storage and retrieval of information needed when sending or receiving
 * Asad requests and responses.
 */
public interface IAsadEnvelopeConnectContext
{
	public String getArrayMemberName();

	public IAsadNegotiateContext getAsadNegotiateContext();

	/****** (S) persistentDirContext **************************************/
	public DirContext getUnauthenticatedContext();

	public void setUnauthenticatedContext(INegotiateContext negotiateContext);

	/**
	 * Takes the actor id that addAuthenticatedContext returned for that context.
	 */
	public DirContext getAuthenticatedContext(int actorId);

	/**
	 * Registers an authenticated directory context together with its principal, authentication
	 * type and credential. Returns the actor id under which later calls find it.
	 */
	public int addAuthenticatedContext(DirContext dirContext,
		String principalName,
		int authType,
		AsadBinary credential,
		String id);

	public String mapToName(int actorID);

	public void invalidateActor(int actorID);

	public Enumeration getAllActorIds();

	/****** (S) namingEnumeration *****************************************/
	public void setNamingEnumeration(int asadRequestId,
		int asadResponseRequestId,
		NamingEnumeration namingEnum);

	public NamingEnumeration getNamingEnumeration(int asadRequestId);

	/**
	 * Keyed by the Asad request id, the first argument of setNamingEnumeration.
	 */
	public NamingEnumeration cancelNamingEnumeration(int asadRequestId);

	/****** (S) namingListener ********************************************/
	public void setNamingListener(int asadRequestId,
		int responseRequestId,
		IListenerRecord record);

	public IListenerRecord getNamingListener(int asadRequestId);

	public IListenerRecord removeNamingListener(int asadRequestId);

	/**
	 * Takes a response request id, the kind passed to setNamingListener as its second argument,
	 * not the Asad request id used by get and remove.
	 */
	public void cancelNamingListeners(int responseRequestId,
		NamingException namingException);

	/****** (S) asadSKIDServerContext **************************************/
	public AsadSKIDServerContext getAsadSKIDServerContext();

	/**
	 * Keeps the SKID context whose state must survive between the separate login requests of one
	 * connection.
	 */
	public void setAsadSKIDServerContext(AsadSKIDServerContext asadSKIDServerContext);
}
