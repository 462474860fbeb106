package com.jalnotor.tta.admin.jacl.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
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
 * SAX filter that rewrites session list XML. It translates status, resumability and launch-time
 * text through the resource bundle and replaces each session name with its id.
 */
public class EmulatorSessionsXMLTransformer extends NormalXMLTransformer
{
  /**
   * Name of the tag for session launch time
   */
  private static final String LAUNCHTIME = "launchtime";
  
  /**
   * tag of the session within a session list
   */
  private static final String SESSION = "session";
  
  /**
   * Name of the session resumability tag
   */
  private static final String RESUMABILITY = "resumability";

  /**
   * default attribute type
   */
  private static final String DEFAULT_ATTRIBUTE_TYPE = "";
  
  /**
   * Do we need to flag processing?
   */
  private String flag;
  
  /**
   * Name of the first element seen
   */
  private String basetag;

  /**
   * Locale sensitive resources
   */
  private ResourceBundle resources =
    ResourceBundle.getBundle(EmulatorSessionsXMLTransformer.class.getName() + "Resources");
  private SimpleDateFormat dateFormatter;

  private StringBuffer charData = new StringBuffer();
  
  /**
   * Constructor
   *
   * @param output the XMLStreamWriter that will accept the re-written XML
   * @throws FactoryConfigurationError
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws XMLStreamException
   * @throws IOException
   */
  public EmulatorSessionsXMLTransformer(XMLStreamWriterWriter output)
    throws FactoryConfigurationError,
           ParserConfigurationException,
           SAXException,
           XMLStreamException,
           IOException
  {
    super(output);

    try {
      // If the bundle has no date_format, the fixed ISO-like pattern is used.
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
   * @param output the XMLStreamWriter that will accept the re-written XML
   * @throws FactoryConfigurationError
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws XMLStreamException
   * @throws IOException
   */
  public EmulatorSessionsXMLTransformer(InputStream       input,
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
  
  /**
   * Write out the element with a single attribute valued
   * scottasessionid, followed by the session id taken from
   * the last component of the name as element content.
   * 
   * @param uri
   * @param localName
   * @param qName
   * @param attrList
   * @throws SAXException
   * @throws XMLStreamException
   */
  private void fudgeAttributeTag(String uri, String localName, String qName, Attributes attrList) 
  throws SAXException, XMLStreamException
  {
  	// A missing "name" attribute makes index -1, and the CompositeName of a null name will not
  	// yield a component.
  	String nameInterrogate = attrList.getValue("name");
  	int index = attrList.getIndex("name");

  	try {
  		CompositeName name = new CompositeName(nameInterrogate);
	  	String lastComponent = name.get(name.size() -1);
	  	// The id is the text after the last '/' in the final component; "a/b/123" gives "123".
	  	String idString = lastComponent.substring(lastComponent.lastIndexOf('/') + 1);
	    
	    AttributesImpl newList = new AttributesImpl();
	    newList.addAttribute(attrList.getURI(index), 
		                       attrList.getLocalName(index), 
		                       attrList.getQName(index),
		                       attrList.getType(index), 
		                       "scottasessionid");

	    super.startElement(uri, localName, qName, newList);
      writer.writeCData(idString);
  	}
  	catch (InvalidNameException e) {
  		//just drop it if not a name
    }
  }
  
  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String uri, String localName, String qName, Attributes attrList)
  throws SAXException
  {
    String tag = qName;

    // The first element name becomes part of the lookup key for success and failed, so the same
    // status can read differently per list type.
    if (basetag == null)
      basetag = tag;
    
    if (tag.equals("attributes")) {
    	try {
		    fudgeAttributeTag(uri, localName, qName, attrList);
		    return;
	    }
	    catch (XMLStreamException e) {
		    throw new SAXException(e);
	    }
    }
    else if (tag.equals("attribute")) {
      // attribute elements without a name attribute throw a NullPointerException here.
      String attrName = attrList.getValue("name");
      if (attrName.equals("scottasessionlaunchtime")) {
        flag = LAUNCHTIME;
      }
      else if (attrName.equals("scottasessionresumable")) {
        flag = RESUMABILITY;
      }
    }
    else if (tag.equals("session")) {
      flag = SESSION;
    }
    else if (tag.equals("notfound")) {
      flag = "notfound";
    }
    else if (tag.equals("failed")) {
      flag = "failed";
    }
    
    super.startElement(uri, localName, qName, attrList);
  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length)
  throws SAXException
  {
    // Text may come in several chunks, so it is accumulated until the element ends.
    if (flag == null)
      super.characters(ch, start, length);
    else charData.append(ch, start, length);
  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String uri, String localName, String qName)
  throws SAXException
  {
  	try {
		  if (flag == null) {
		    super.endElement(uri, localName, qName);
		    return;
		  }

		  if (flag.equals("failed")) {
		    // Each branch looks up a prefixed key and falls back to the raw text when the key is
		    // missing.
		    String key = charData.toString();
		    try {
		      writer.writeCData(resources.getString("failed_" + key));
		    }
		    catch (MissingResourceException e) {
		      writer.writeCData(key);
		    }
		  }
		  else if (flag.equals("notfound")) {
		    String key = charData.toString();
		    try {
		      writer.writeCData(resources.getString("notfound_" + key));
		    }
		    catch (MissingResourceException e) {
		      writer.writeCData(key);
		    }
		  }
		  else if (flag.equals(RESUMABILITY)) {
		    String key = charData.toString();
		    try {
		      String prefix = "resumability_";
		      String translation = resources.getString(prefix + key);
		      writer.writeCData(translation);
		    }
		    catch (MissingResourceException e) {
		      writer.writeCData(key);
		    }
		  }
		  else if (flag.equals(SESSION)) {
		    String key = charData.toString();
		    try {
		    	String translation;
		    	if (key.equals("success") || key.equals("failed")) {
		    		// For example, "success" under a base tag "WebtopSessionListResults" looks up
		    		// "success_WebtopSessionListResults".
		    		String uniKey = key + "_" + basetag;
		    		translation = resources.getString(uniKey);
		    		writer.writeCData(translation);
		    	}
		    	else {
		    		translation = resources.getString(key);
		    		writer.writeCData(translation);
		    	}
		    }
		    catch (MissingResourceException e) {
		      writer.writeCData(key);
		    }
		  }
		  else if (flag.equals(LAUNCHTIME)) { //convert string time to human readable value
		    String key = charData.toString();
	
		    try {
		      // The text is milliseconds since the epoch. Non-numeric text is written out
		      // unchanged.
		      long longVal = Long.valueOf(key).longValue();
		      writer.writeCData(dateFormatter.format(new Date(longVal)));
		    }
		    catch (NumberFormatException e) {
		      writer.writeCData(charData.toString());
		    }
		  }
		
		  // The buffer and flag are reset on every flagged end tag, so each element is translated
		  // on its own.
		  charData = new StringBuffer();
		  flag = null;
		  super.endElement(uri, localName, qName);
	  }
	  catch (XMLStreamException e) {
	  	throw new SAXException(e);
	  }
  }
}
