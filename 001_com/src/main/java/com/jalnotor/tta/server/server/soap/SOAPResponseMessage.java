package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.soap.SOAPSender;

/**
 * A very simple subclass of IMessage that wraps the SOAPSender
 * data in an object for use by our TCP code. Allows an object
 * of a specified interface to contain SOAP data.
 *
 */
public class SOAPResponseMessage implements IMessage {
	byte[] packet;
	
	public SOAPResponseMessage(SOAPSender soapResponse) {
		// The bytes are taken once here, so later changes to the sender are not reflected.
		packet = soapResponse.toByteArray();
	}

	public byte[] getBytes() {
		return packet;
	}

	public int getId() {
		return 0;
	}

	public int getLength() {
		return packet.length;
	}

	public boolean isResponseExpected() {
		// This is itself the reply, so nothing further is awaited.
		return false;
	}
}
