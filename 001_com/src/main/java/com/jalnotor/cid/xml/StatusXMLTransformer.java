package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The "Status" stage of the status output (StatusProcedure): the status tool writes its
 * headings (the array, a server's role, its start time, the session counts) with an empty name,
 * and this stage names each after its element from StatusXMLTransformerResources. Names that
 * are set, such as a server's, and elements without a text stay as they are.
 */
public class StatusXMLTransformer extends NormalXMLTransformer
  {
   private final ResourceBundle resources = ResourceBundle.getBundle (StatusXMLTransformer.class.getName () + "Resources");

   public StatusXMLTransformer (XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
                XMLStreamException, IOException
     {
      super (writer);
     }

   public StatusXMLTransformer (InputStream in, XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
               XMLStreamException, IOException
     {
      super (in, writer);
     }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      int index = attr.getIndex ("name");
      if (index >= 0 && attr.getValue (index).isEmpty ())
        {
         try
           {
            AttributesImpl named = new AttributesImpl (attr);
            named.setValue (index, resources.getString (qName));
            attr = named;
           }
         catch (MissingResourceException e) { }
        }
      super.startElement (uri, localName, qName, attr);
     }
  }
