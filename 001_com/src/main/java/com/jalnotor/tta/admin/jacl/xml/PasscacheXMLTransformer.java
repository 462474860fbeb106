package com.jalnotor.tta.admin.jacl.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX filter for password cache output. It labels entries as a localized person type, shows their
 * name component and translates password values.
 */
public class PasscacheXMLTransformer extends NormalXMLTransformer
{
  /**
   * The password attribute
   */
  private static final String PASSWORD = "password";

  /**
   * default attribute type
   */
  private static final String DEFAULT_TYPE = "";
  
  /**
   * Set while the content of a password element is expected
   */
  private String flag;

  /**
   * Locale specific resources
   */
  private ResourceBundle resources =
    ResourceBundle.getBundle(PasscacheXMLTransformer.class.getName() + "Resources");
  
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
  public PasscacheXMLTransformer(XMLStreamWriterWriter  output)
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
  public PasscacheXMLTransformer(InputStream            input,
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
    try {
      String objectType = null;
      try {
        // The object type label is resolved again for every element and falls back to "Person".
        objectType = resources.getString("person");
      }
      catch (MissingResourceException e) {
        objectType = "Person";
      }

      if (qName.equals("attributes")) { //output cn as the element content
        String name = attrList.getValue("name");
        // The name attribute's value is replaced by the object type; the real name is written as
        // element text instead.
        AttributesImpl newList = new AttributesImpl(attrList);
        int index = attrList.getIndex("name");
        if (index >=0) {
          newList.setAttribute(index,
                               attrList.getURI(index),
                               attrList.getLocalName(index),
                               "name",
                               attrList.getType(index),
                               objectType);
        }
        else {
          newList.addAttribute(uri, localName, "name", DEFAULT_TYPE, objectType);
        }
        super.startElement(uri, localName, qName, newList);
      
        try {
          CompositeName nm = new CompositeName(name);
          // Component 5 of the composite name is taken as the cn. A name with fewer parts is
          // written unchanged, as one that cannot be parsed is.
          String cn = (nm.size() > 5) ? nm.get(5) : name;
          writer.writeCData(cn);
        }
        catch (InvalidNameException e) {
          // A name that cannot be parsed is written unchanged.
          writer.writeCData(name);
        }
      }
      else if (qName.equals("passwords")) {
        // passwords drops all its attributes and writes the user name, formatted through the
        // "delete" message pattern when one exists.
        super.startElement(uri, localName, qName, new AttributesImpl());

        String username = attrList.getValue("name");

        try {
          MessageFormat formatter = new MessageFormat(resources.getString("delete"));
          username = formatter.format(new Object[]{username});
        }
        catch (MissingResourceException e){}
        
        writer.writeCData(username);
      }
      else {
        if (qName.equals(PASSWORD))
          flag = PASSWORD;

        super.startElement(uri, localName, qName, attrList);
      }
    }
    catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    if (flag == null)
      super.characters(ch, start, length);
    else {
      if (flag.equals(PASSWORD)) {
        String key = String.valueOf(ch, start, length);
        try {
          // The password text is used as a resource key, and the raw text is kept when no key
          // matches. Text split across chunks is looked up chunk by chunk.
          writer.writeCData(resources.getString(key));
        }
        catch (MissingResourceException e) {
          super.characters(ch, start, length);
        }
        catch (XMLStreamException e) {
          throw new SAXException(e);
        }
      }
    }
    // The flag is cleared after the first chunk of text, so only that chunk is translated.
    flag = null;
  }
}
