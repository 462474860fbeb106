package com.jalnotor.tta.admin.jacl.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX filter that drops every attributes element and everything nested inside it, and passes the
 * rest through.
 */
public class QueryAuditXMLTransformer extends NormalXMLTransformer
{
  /**
   * Nesting depth of open attributes elements; anything is written only at depth 0.
   */
  int depth;
  
  /**
   * Constructor
   *
   * @param output the XMLStreamWriter that will receive the re-written xml text
   * @throws FactoryConfigurationError
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws XMLStreamException
   * @throws IOException
   */
  public QueryAuditXMLTransformer(XMLStreamWriterWriter  output)
    throws FactoryConfigurationError,
           ParserConfigurationException,
           SAXException,
           XMLStreamException,
           IOException
  {
    super(output);
  }
  
  /**
   * Constructor
   *
   * @param input the InputStream of the XML to be re-written
   * @param output the XMLStreamWriter that will receive the re-written xml text
   * @throws FactoryConfigurationError
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws XMLStreamException
   * @throws IOException
   */
  public QueryAuditXMLTransformer(InputStream            input,
                                  XMLStreamWriterWriter  output)
    throws FactoryConfigurationError,
           ParserConfigurationException,
           SAXException,
           XMLStreamException,
           IOException
  {
    super(input, output);
  }

  public void startElement(String           uri,
                           String           localName,
                           String           qName,
                           Attributes       attrList)
    throws SAXException
  {
    if (qName.equals("attributes")) {
      // Nested attributes elements count too, so output resumes only after the outermost one
      // closes.
      depth++;
    }
    else if (depth == 0) {
      super.startElement(uri, localName, qName, attrList);
    }
  }

  public void endElement(String           uri,
                         String           localName,
                         String           qName)
    throws SAXException
  {
    if (qName.equals("attributes")) {
      depth--;
    }
    else if (depth == 0) {
      super.endElement(uri, localName, qName);
    }
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    if (depth == 0) {
      super.characters(ch, start, length);
    }
  }
}
