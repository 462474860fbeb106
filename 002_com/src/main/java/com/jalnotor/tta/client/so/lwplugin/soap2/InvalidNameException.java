package com.jalnotor.tta.client.so.lwplugin.soap2;

/** 
 * Exception class for invalid XML names.
 *
 */

public class InvalidNameException extends XmlException2
{
  public InvalidNameException ()
  {
  } // InvalidNameException


  /**
   * Raised by checkName, with the rejected string as its message.
   */
  public InvalidNameException (String detailsString)
  {
    super (detailsString);
  } // InvalidNameException
} // InvalidNameException
