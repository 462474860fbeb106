package com.jalnotor.cid.xml;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

/**
 * Just an abstract class for combining {@link Writer} and {@link XMLStreamWriter} implementations.
 */
public abstract class XMLStreamWriterWriter extends Writer implements
		XMLStreamWriter {

}
