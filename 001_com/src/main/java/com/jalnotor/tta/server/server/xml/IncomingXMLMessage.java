/*
 * Holds one received XML packet as raw bytes and, once parse() has run, exposes the root element's
 * type attribute and the text of each child element by name. Call parse before getType or
 * getParameter, which otherwise return null. Parse walks StAX events and accepts elements nested
 * only one level, and only under a request element.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.tta.common.connection.IMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class IncomingXMLMessage implements IMessage {
	private byte[] rawXML;
	/**
	 * Filled by parse. A repeated child name overwrites the earlier value, and a child with no
	 * text is never stored, so getParameter returns null for it.
	 */
	private HashMap<String,String> parameters = new HashMap<String,String>();
	private String type;
	
	public IncomingXMLMessage(byte[] rawXML) {
		this.rawXML = rawXML;
	}
	
	public String getParameter(String name) {
		return parameters.get(name);
	}
	
	public String getType() {
		return type;
	}
	
	public void parse() throws XMLStreamException {
		InputStream in = null;
		in = new ByteArrayInputStream(rawXML);

		XMLInputFactory factory = XMLInputFactory.newInstance();
		
		// disable external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false); 
		factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
		
		XMLEventReader eventReader = factory.createXMLEventReader(in);
		
		String key = null;
		StringBuilder sb = null;
		
		while (eventReader.hasNext()) {
			XMLEvent event = eventReader.nextEvent();
			int eventType = event.getEventType();
			switch (eventType) {
			case XMLStreamConstants.START_DOCUMENT:
			case XMLStreamConstants.END_DOCUMENT:
				break;
				
			case XMLStreamConstants.START_ELEMENT:
				StartElement startElement = event.asStartElement();
				String tagName = startElement.getName().getLocalPart();
				
				// Only the request element may hold other elements; a start tag inside a child, or
				// inside any other root, rejects the message.
				if (key != null && (! key.equals(XMLConstants.REQUEST))) {
					throw new XMLStreamException("Unsupported XML");
				}
				
				key = tagName;
				sb = new StringBuilder();
				
				if (key.equals(XMLConstants.REQUEST)){
					Attribute attribute = startElement.getAttributeByName(new QName(XMLConstants.TYPE));
					if(attribute!=null) 
						type = attribute.getValue();
				}					
				break;

			case XMLStreamConstants.END_ELEMENT:
				if(key != null && sb != null && sb.length() > 0) {
					// Tracing <request type="init"><token>abc</token></request>: the token end
					// stores token=abc and clears key, so the request end that follows stores
					// nothing.
					parameters.put(key, sb.toString());
				}
				key = null;
				break;
				
			case XMLStreamConstants.CHARACTERS:
				Characters characters = event.asCharacters();
				sb.append(characters.getData());
				break;
				
			default: 
				// Comments, processing instructions and every other event type not handled above
				// reject the whole message.
				throw new XMLStreamException("Unsupported XML");
				
			}
		}
	}
	
	public byte[] getBytes() {
		return rawXML;
	}
	
	public int getLength() {
		return rawXML.length;
	}
	
    public boolean isResponseExpected() {
    	return false;
    }

    public int getId() {
    	return 0;
    }
}
