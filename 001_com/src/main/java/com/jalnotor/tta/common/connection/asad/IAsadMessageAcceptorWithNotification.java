package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadCredentials;
import com.jalnotor.tta.common.connection.ConnectionAuthException;

import java.io.IOException;

/**
 * A negotiated ASAD connection that logs in, submits requests as the logged-in actor and hands the
 * messages it did not ask for to its event acceptor.
 */
public interface IAsadMessageAcceptorWithNotification {
	public XAsadMessage login(String login, String password) throws IOException, ConnectionAuthException;

	public XAsadMessage login(String login, AsadCredentials credential) throws IOException, ConnectionAuthException;

	public XAsadMessage logout() throws IOException;

	public void close() throws IOException;

	public IAsadNegotiateContext getAsadNegotiateContext();

	public String getCurrentFQName();

	public int getCurrentActorId();

	/** Sends the request as the logged-in actor and returns its response. */
	public XAsadMessage submit(XAsadMessage msg) throws IOException;

	public void acceptReconnection();

	public void registerEventAcceptor(IAsadEventAcceptor anEventAcceptor);
}
