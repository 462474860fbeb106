/*
 * Joins a character Writer and a StAX XMLStreamWriter into one XMLStreamWriterWriter, so callers
 * can emit both raw text and XML events through one object. The public constructor builds
 * xmlWriter from the default XMLOutputFactory on top of the same writer, so both paths end in one
 * output. The Writer write methods go straight to writer, while every XMLStreamWriter method
 * forwards unchanged to xmlWriter. Because raw writes skip xmlWriter, output that xmlWriter still
 * caches can land after later raw text unless flush() is called between them. close() shuts
 * xmlWriter first and then writer.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterAdaptor extends XMLStreamWriterWriter {
	/**
	 * Raw character sink; with the public constructor it is also the output that xmlWriter writes
	 * to.
	 */
	Writer writer;
	/**
	 * StAX writer that receives every XML event call; it may hold output not yet passed on to
	 * writer.
	 */
	XMLStreamWriter xmlWriter;

	/**
	 * Pairs the given writer and xmlWriter as they are; nothing checks that xmlWriter writes to
	 * that writer, so raw and XML output may go to different places.
	 */
	protected XMLStreamWriterAdaptor(Writer writer2, XMLStreamWriter xmlWriter2) {
		writer = writer2;
		xmlWriter = xmlWriter2;
	}
	
	/**
	 * Creates xmlWriter from XMLOutputFactory.newFactory() over writer2; an XMLStreamException
	 * from creating it propagates and no adaptor is made.
	 */
	public XMLStreamWriterAdaptor(Writer writer2) throws XMLStreamException {
		this(writer2, 
				XMLOutputFactory.newFactory().createXMLStreamWriter(writer2));
	}

	/**
	 * Implements the abstract Writer method by passing the range straight to writer, bypassing
	 * xmlWriter and any escaping it would apply.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	@Override
	public void write(int c) throws IOException {
		writer.write(c);
	}

	public void write(String str, int off, int len) throws IOException {
		writer.write(str, off, len);
	}

	/**
	 * Closes xmlWriter before writer so it can still write out pending output. If
	 * xmlWriter.close() throws, writer is still closed, and the exception is swallowed.
	 */
	public void close() {
		try {
			xmlWriter.close();
		} catch (XMLStreamException e) {
		}
		try {
			writer.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Flushes the XML writer, ignoring any failure
	 */
	@Override
	public void flush() {
		// Calls only xmlWriter.flush(); writer's own flush() is never invoked here.
		try {
			xmlWriter.flush();
		} catch (XMLStreamException e) {
		}
	}

	/**
	 * Everything from here on is plain delegation to xmlWriter, and each XMLStreamException
	 * reaches the caller unchanged.
	 */
	public NamespaceContext getNamespaceContext() {
		return xmlWriter.getNamespaceContext();
	}

	public String getPrefix(String namespaceURI) throws XMLStreamException {
		return xmlWriter.getPrefix(namespaceURI);
	}

	public Object getProperty(String name) {
		return xmlWriter.getProperty(name);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		xmlWriter.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context)
			throws XMLStreamException {
		xmlWriter.setNamespaceContext(context);
	}

	public void setPrefix(String prefix, String namespaceURI)
			throws XMLStreamException {
		xmlWriter.setPrefix(prefix, namespaceURI);
	}

	public void writeAttribute(String localName, String value)
			throws XMLStreamException {
		xmlWriter.writeAttribute(localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName,
			String value) throws XMLStreamException {
		xmlWriter.writeAttribute(namespaceURI, localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI,
			String localName, String value) throws XMLStreamException {
		xmlWriter.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeCData(String data) throws XMLStreamException {
		xmlWriter.writeCData(data);
	}

	public void writeCharacters(char[] text, int start, int len)
			throws XMLStreamException {
		xmlWriter.writeCharacters(text, start, len);
	}

	public void writeCharacters(String data) throws XMLStreamException {
		xmlWriter.writeCharacters(data);
	}

	public void writeComment(String data) throws XMLStreamException {
		xmlWriter.writeComment(data);
	}

	public void writeDefaultNamespace(String namespaceURI)
			throws XMLStreamException {
		xmlWriter.writeDefaultNamespace(namespaceURI);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		xmlWriter.writeDTD(dtd);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		xmlWriter.writeEmptyElement(localName);
	}

	public void writeEmptyElement(String namespaceURI, String localName)
			throws XMLStreamException {
		xmlWriter.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName,
			String namespaceURI) throws XMLStreamException {
		xmlWriter.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEndDocument() throws XMLStreamException {
		xmlWriter.writeEndDocument();
	}

	public void writeEndElement() throws XMLStreamException {
		xmlWriter.writeEndElement();
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		xmlWriter.writeEntityRef(name);
	}

	public void writeNamespace(String prefix, String namespaceURI)
			throws XMLStreamException {
		xmlWriter.writeNamespace(prefix, namespaceURI);
	}

	public void writeProcessingInstruction(String target)
			throws XMLStreamException {
		xmlWriter.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data)
			throws XMLStreamException {
		xmlWriter.writeProcessingInstruction(target, data);
	}

	public void writeStartDocument() throws XMLStreamException {
		xmlWriter.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException {
		xmlWriter.writeStartDocument(version);
	}

	/**
	 * Encoding comes before version, the order XMLStreamWriter defines.
	 */
	public void writeStartDocument(String encoding, String version)
			throws XMLStreamException {
		xmlWriter.writeStartDocument(encoding, version);
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		xmlWriter.writeStartElement(localName);
	}

	public void writeStartElement(String namespaceURI, String localName)
			throws XMLStreamException {
		xmlWriter.writeStartElement(namespaceURI, localName);
	}

	/**
	 * Takes prefix, localName, namespaceURI, unlike the four-argument writeAttribute, which puts
	 * namespaceURI before localName.
	 */
	public void writeStartElement(String prefix, String localName,
			String namespaceURI) throws XMLStreamException {
		xmlWriter.writeStartElement(prefix, localName, namespaceURI);
	}

}
