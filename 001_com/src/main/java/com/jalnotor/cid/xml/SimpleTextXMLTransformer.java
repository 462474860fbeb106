/*
 * Renders the parsed document as plain text through a PrintWriter. Each element with a name
 * attribute prints a label built from its name, type and size attributes, and all character data
 * is written as is, whatever element holds it. Nothing is escaped and no line breaks are added.
 * endDocument closes the PrintWriter.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleTextXMLTransformer extends BaseXMLTransformer
  {
   PrintWriter writer;

   public SimpleTextXMLTransformer (OutputStream out)
              throws FactoryConfigurationError, ParserConfigurationException, SAXException,
	                    XMLStreamException, IOException
     {
      super ();
      this.writer = new PrintWriter (out);
     }

   public SimpleTextXMLTransformer (Writer out)
              throws FactoryConfigurationError, ParserConfigurationException, SAXException,
	                    XMLStreamException, IOException
     {
      super ();
      this.writer = new PrintWriter (out);
     }

   public SimpleTextXMLTransformer (XMLStreamWriterWriter out)
              throws FactoryConfigurationError, ParserConfigurationException, SAXException,
	                    XMLStreamException, IOException
     {
      // The cast works because XMLStreamWriterWriter is a Writer, so this reuses the Writer
      // constructor.
      this ((Writer) out);
     }

   /**
    * PrintWriter does not throw IOException, so a write failure shows up only through its
    * checkError.
    */
   public void flush () { writer.flush (); }

   public PrintWriter getPrintWriter () { return writer; }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      String name = attr.getValue ("name");
      if (name == null) return;
      writer.print (name);

      String type = attr.getValue ("type");
      if (type != null) { writer.print (" (");
                          writer.print (type);
                          writer.print (")");
                        }

      String size = attr.getValue ("size");
      if (   size != null
          && !size.equals ("0")
         )
        {
         writer.print (" (");
         writer.print (size);
         writer.print (")");
        }

      // For name=f type=int size=4 this prints "f (int) (4): ". With size=0 the size moves after
      // the colon instead, giving "f (int): 0".
      writer.print (": ");

      if ("0".equals (size)) writer.print (size);
     }

   public void endDocument () throws SAXException { writer.close (); }

   public void characters (char [] ch, int start, int length) throws SAXException
     {
      writer.write (ch, start, length);
     }
  }
