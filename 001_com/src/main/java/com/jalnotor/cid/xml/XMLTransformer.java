/*
 * Combines SAX content and lexical handling with Runnable; it supplies an XMLStreamWriterWriter
 * and can start itself on a returned Thread.
 */
package com.jalnotor.cid.xml;

import java.util.concurrent.Semaphore;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public interface XMLTransformer extends ContentHandler, LexicalHandler, Runnable {

	public abstract XMLStreamWriterWriter getPipedXMLStreamWriter();

	public abstract void run();

	public Thread runInBackground(final Semaphore semaphore);

}
