package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.soap.SOAPMessage;

/**
 * A very simple subclass of IMessage that wraps the SOAPMessage
 * data in an object for use by our TCP code. Allows an object
 * of a specified interface to contain SOAP data.
 *
 */
public class SOAPRequestMessage implements IMessage {
	private SOAPMessage msg;
	SOAPReader reader;
	
	public SOAPRequestMessage(SOAPMessage msg) {
		this.msg = msg;
	}
	
	public SOAPRequestMessage(SOAPReader reader) {
		this.reader = reader;
	}
	
	public SOAPMessage getMessage() {
		return msg;
	}
	
	public SOAPReader getReader() {
		return reader;
	}

	/**
	 * Carries no raw bytes; the data is reached through getMessage or getReader.
	 */
	public byte[] getBytes() {
		return new byte[0];
	}

	/**
	 * Prefers the wrapped message's id, then the reader's; -1 if neither was given.
	 */
	public int getId() {
		if (msg != null) {
			return msg.getMessageId();
		} else if (reader != null) {
			return reader.getMessageId();
		}
		return -1;
	}

	public int getLength() {
		return 0;
	}

	public boolean isResponseExpected() {
		return true;
	}
}
