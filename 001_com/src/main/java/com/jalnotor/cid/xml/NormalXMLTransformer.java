/*
 * Copies the parsed document to the writer event by event: start tags with their attributes, end
 * tags, character data and processing instructions, so the output repeats the input's element
 * structure. Events not overridden here, such as comments, reach DefaultHandler2's empty handlers
 * and are dropped. endDocument ends the output with a line break and closes the writer. Subclasses
 * reuse these handlers through the protected writer field.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NormalXMLTransformer extends BaseXMLTransformer
  {
   protected XMLStreamWriterWriter writer;
   String newline = System.getProperty ("line.separator");

   public NormalXMLTransformer (XMLStreamWriterWriter writer) throws ParserConfigurationException, SAXException, XMLStreamException, IOException
     {
      super ();
      this.writer = writer;
     }

   public NormalXMLTransformer (InputStream in, XMLStreamWriterWriter writer)
               throws ParserConfigurationException, SAXException, XMLStreamException, IOException
     {
      super (in);
      this.writer = writer;
     }

   public void flush () { try { writer.flush (); } catch (Throwable rethrown) { throw rethrow (rethrown); } }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      try
        {
         writer.writeStartElement (qName);
         for (int length = attr.getLength (), i = 0; i < length; i++)
           {
            String name = attr.getQName (i);
            String value = attr.getValue (i);
            if (name != null && value != null) writer.writeAttribute (name, value);
           }
        }
      catch (XMLStreamException e) { throw new SAXException (e); }
     }

   public void endElement (String uri, String localName, String qName) throws SAXException
     {
      // No name is passed, so the writer has to track which elements are open. SAX reports element
      // ends in nesting order, which keeps them matched.
      try { writer.writeEndElement (); } catch (XMLStreamException e) { throw new SAXException (e); }
     }

   public void endDocument () throws SAXException
     {
      try { writer.writeCharacters (newline);
            writer.close (); } catch (Exception e) { throw new SAXException (e); }
     }

   public void processingInstruction (String target, String data) throws SAXException
     {
      if (target != null && data != null)
        {
         try { writer.writeProcessingInstruction (target, data); }
         catch (XMLStreamException e) { throw new SAXException (e); }
        }
     }

   public void characters (char [] ch, int start, int length) throws SAXException
     {
      try { writer.writeCharacters (ch, start, length); } catch (XMLStreamException e) { throw new SAXException (e); }
     }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
     {
      // The cast is erased, so the throwable propagates as is, even when it is a checked
      // exception.
      throw (T) thrown;
     }
  }
