package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * XML elements exception.
 *
 */

public class XmlElementException extends SoapRuntimeException
{
  /**
   * Creates the exception with no detail message at all.
   */
  public XmlElementException ()
  {
  } // XmlElementException ()


  public XmlElementException (String detailsString)
  {
    super (detailsString);
  } // XmlElementException (String)
} // XmlElementException
