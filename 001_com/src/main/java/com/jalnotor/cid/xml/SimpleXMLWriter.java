/*
 * Presents a plain Writer as a stream writer by giving the superclass both the Writer and a StAX
 * XMLStreamWriter that the platform's default XMLOutputFactory creates over it. XMLPipeFactory
 * wraps a Writer in this class when a stage only accepts a stream-writer writer.
 */
package com.jalnotor.cid.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class SimpleXMLWriter extends XMLStreamWriterAdaptor
  {
   private boolean inStartTag;
   private boolean quoteWhitespace;
   private Writer out;

   private String sysLineSeparator;
   private String lineSeparator;

   private boolean minimizeEmptyElements;
   private boolean minimizeEmptyElementsHtml;
   public static final int
                            MINIMIZE_EMPTY_ELEMENTS = 1,
                            MINIMIZE_EMPTY_ELEMENTS_HTML = 2;
   private static final int DEFAULT_OPTIONS = 0;


   public SimpleXMLWriter (Writer out) throws XMLStreamException
     { super (out, XMLOutputFactory.newFactory ().createXMLStreamWriter (out));
       this.out = out;
     }
  }
