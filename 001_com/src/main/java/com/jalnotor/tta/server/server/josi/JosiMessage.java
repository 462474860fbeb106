/*
 * Holds the id and token of one JOSI request; it carries no byte payload and expects a response
 * unless a subclass overrides that.
 */
package com.jalnotor.tta.server.server.josi;

import com.jalnotor.tta.common.connection.IMessage;

public class JosiMessage implements IMessage {
	int id;
	String token;
	public JosiMessage(int id, String token) {
		super();
		this.id = id;
		this.token = token;
	}
	
	public byte[] getBytes() { return null; }
	public int    getLength() { return 0; }
	public boolean isResponseExpected() { return true; }
	public int    getId() { return id; }
	
	public String getToken() { return token; }
}
