package com.jalnotor.tta.admin.jacl.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX filter for token cache output. It localizes the name attribute and shows creation times as
 * dates.
 */
public class TokencacheXMLTransformer extends NormalXMLTransformer
{
  /**
   * Locale specific resources
   */
  private ResourceBundle resources = ResourceBundle.getBundle(TokencacheXMLTransformer.class.getName() +
                                                              "Resources");
  /**
   * Set to the attribute name of the entry whose text is being rewritten. It is cleared when the
   * attribute element ends.
   */
  private String flag;
  private SimpleDateFormat dateFormatter;
  private StringBuilder timeText = new StringBuilder();
  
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
  public TokencacheXMLTransformer(XMLStreamWriterWriter  output)
    throws FactoryConfigurationError,
           ParserConfigurationException,
           SAXException,
           XMLStreamException,
           IOException
  {
    super(output);
    
    try {
      dateFormatter = new SimpleDateFormat(resources.getString("date_format"));
    }
    catch (MissingResourceException e) {
      dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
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
  public TokencacheXMLTransformer(InputStream            input,
                                  XMLStreamWriterWriter  output)
    throws FactoryConfigurationError,
           ParserConfigurationException,
           SAXException,
           XMLStreamException,
           IOException
  {
    super(input, output);
    
    try {
      dateFormatter = new SimpleDateFormat(resources.getString("date_format"));
    }
    catch (MissingResourceException e) {
      dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
  }

  public void startElement(String           uri,
                           String           localName,
                           String           qName,
                           Attributes       attrList)
    throws SAXException
  {
    writeCreationTime();
    if (qName.equals("attribute")) {
      String name = attrList.getValue("name");
      if (name.equals("scottatokencacheusername") ||
          name.equals("scottatokencachecreationtime"))
      flag = name;
    }

    AttributesImpl newList = new AttributesImpl(attrList);
    int index = attrList.getIndex("name");
    if (index >= 0) {
      // The name attribute's value is replaced by its translation.
      newList.setAttribute(index,
                           attrList.getURI(index),
                           "name",
                           attrList.getQName(index),
                           attrList.getType(index),
			   getResource(attrList.getValue(index)));
    }
    super.startElement(uri, localName, qName, newList);
  }

  private String getResource(String key)
  {
    try {
      return resources.getString(key);
    }
    catch (MissingResourceException e) {
      // Missing keys fall back to the key itself.
      return key;
    }
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    if (flag == null)
      super.characters(ch, start, length);
    else if (flag.equals("scottatokencacheusername")) {
      try {
        // The user name text is written as CDATA, chunk by chunk.
        writer.writeCData(new String(ch, start, length));
      }
      catch (XMLStreamException e) {
        throw new SAXException(e);
      }
    }
    else if (flag.equals("scottatokencachecreationtime")) {
      timeText.append(ch, start, length);
    }
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    writeCreationTime();
    if (qName.equals("attribute"))
      flag = null;
    super.endElement(uri, localName, qName);
  }

  private void writeCreationTime()
    throws SAXException
  {
    if (timeText.length() == 0)
      return;
    String key = timeText.toString();
    timeText.setLength(0);
    try {
      // The collected text is parsed as epoch milliseconds; other text falls back to the raw text.
      long longVal = Long.valueOf(key).longValue();
      writer.writeCData(dateFormatter.format(new Date(longVal)));
    }
    catch (NumberFormatException e) {
      super.characters(key.toCharArray(), 0, key.length());
    }
    catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }
}
