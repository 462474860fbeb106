/*
 * Builds an outgoing XML packet. Callers set a type and name/value pairs, then generate()
 * serialises them once into UTF-8 bytes that getBytes returns. The root element is named after the
 * type and each pair becomes a text-only child, so setType must come before generation.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.tta.common.connection.IMessage;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class OutgoingXMLMessage implements IMessage {
	/**
	 * A HashMap, so children are written in its iteration order, not the order of setData calls;
	 * setting a name twice keeps the last value.
	 */
	private HashMap<String,String> data = new HashMap<String,String>();
	private String type;
	private byte[] message;
	
	public OutgoingXMLMessage() {
	}
	
	public void setData(String name, String value) throws XMLStreamException {
		setData(name, value, false);
	}
	
	/**
	 * Null or empty names and null values always throw; an empty value passes only when
	 * allowEmptyValue is true.
	 */
	public void setData(String name, String value, boolean allowEmptyValue) throws XMLStreamException {
		if (name == null || name.length() == 0 ||
			value == null || (! allowEmptyValue && value.length() == 0)) {
			throw new XMLStreamException("Invalid data added: " + name + "=" + value);
		}

		data.put(name, value);
	}
	
	public void setType(String type) throws XMLStreamException {
		if (type == null) {
			throw new XMLStreamException("Type not set");
		}
		
		switch (type) {
		case XMLConstants.RESPONSE:
		case XMLConstants.ERROR:
		case XMLConstants.EVENT:
		case XMLConstants.KEEPALIVE:
			this.type = type;
			break;
		default:
			XMLLogPolicy.POLICY.invalidTypeOutgoing(type);
			throw new XMLStreamException("Unsupported type " + type);
		}
	}
	
	public void generate() throws XMLStreamException {
		// Generation runs once, so data or a type set after this point never reaches the cached
		// bytes.
		if (message != null) {
			return;
		}
		
		StringWriter sw = new StringWriter();
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLStreamWriter xsw = xof.createXMLStreamWriter(sw);
		
		xsw.writeStartDocument("UTF-8", "1.0");
		// For type response with keepalivetime set to 30, the output is a declaration naming UTF-8
		// followed by <response><keepalivetime>30</keepalivetime></response>.
		xsw.writeStartElement(type);
		
		Map.Entry<String,String> entry;
		Iterator<Map.Entry<String,String>> iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			xsw.writeStartElement(entry.getKey());
			xsw.writeCharacters(entry.getValue());
			xsw.writeEndElement();
		}
		
		xsw.writeEndElement();
		xsw.writeEndDocument();
		
		xsw.flush();
		xsw.close();
		
		// Encodes as UTF-8, matching the declaration.
		message = sw.toString().getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		// if message generation fails here, the dev can expect a cryptic NullPointerException
		// so log the error and something maybe useful!
		if (message == null) {
			try {
				generate();
			} catch (XMLStreamException e) {
				XMLLogPolicy.POLICY.messageCreationFailed(type, e);
			}
		}
		
		// Null if generation failed, after the failure has been logged.
		return message;
	}
	
	public int getLength() {
		// Stays 0 until generate or getBytes has produced the bytes.
		int retVal = 0;
		if (message != null) {
			retVal = message.length;
		}
		return retVal;
	}
	
    public boolean isResponseExpected() {
    	return false;
    }

    public int getId() {
    	return 0;
    }
}
