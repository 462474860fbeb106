package com.jalnotor.tta.common.soap;

/**
 * Holds the id of a SOAP message.
 */

public class SOAPMessage {

    /**
     * No setter exists, so this is always 0.
     */
    private int m_messageId;

	public SOAPMessage()   {
	}

	public int getMessageId() {
		return m_messageId;
	}

}
