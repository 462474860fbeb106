/*
 * Three String-returning operations, where list and free both take a session id.
 */
package com.jalnotor.tta.common.soap;

public interface ITscal {
	public String list(String sessionId, String serverId);
	public String free(String sessionId, String freeId);
	public String ret();
}
