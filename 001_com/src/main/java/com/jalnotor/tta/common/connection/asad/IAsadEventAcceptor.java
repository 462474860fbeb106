package com.jalnotor.tta.common.connection.asad;

/**
 * Receives the messages that a connection gets without having asked for them (change notify
 * events), and hears when the connection closes.
 */
public interface IAsadEventAcceptor {
	public void fireEventMessage(XAsadMessage msg);

	public void notifyClose();
}
