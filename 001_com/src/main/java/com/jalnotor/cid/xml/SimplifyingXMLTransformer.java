/*
 * Copies the document like NormalXMLTransformer but turns every attribute into a child element, so
 * <f name="a" size="3"/> becomes <f><name>a</name><size>3</size></f>.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SimplifyingXMLTransformer extends NormalXMLTransformer
  {

   public SimplifyingXMLTransformer (XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
		        XMLStreamException, IOException
     {
      super (writer);
     }

   public SimplifyingXMLTransformer (InputStream in, XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
               XMLStreamException, IOException
     {
      super (in, writer);
     }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      String n;
      // The empty attribute list leaves the parent's start tag bare. The child elements are
      // written right after it, ahead of any text content the element has.
      super.startElement (uri, localName, qName, new AttributesImpl ());

      // Each attribute becomes a child element holding its value
      try { for (int i = 0 ; i < attr.getLength () ; i++)
                {
                 // The attribute's qualified name becomes the element name, so a prefixed
                 // attribute yields a prefixed element.
                 n = attr.getQName (i);
                 writer.writeStartElement (n);
                 writer.writeCharacters (attr.getValue (i));
                 writer.writeEndElement ();
                }
          }
      catch (XMLStreamException e) { throw new SAXException (e); }
     }
  }
