package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * An exception class to indicate problems with the structure of
 * the XML we're getting.
 *
 */

public class XmlElement extends SoapParseException
{
  /**
   * This class is an exception type, raised when parsed XML is malformed.
   */
  public XmlElement ()
  {
  } // XmlElement ()


  public XmlElement (String string)
  {
    super (string);
  } // XmlElement (String)
} // XmlElement
