package com.jalnotor.tta.client.so.lwplugin.soap2;

/** 
 * Exception class for XML escape problems.
 *
 */

public class EscapeException extends XmlException2
{
  /**
   * Raised by checkText for text containing < or &.
   */
  public EscapeException ()
  {
  } // EscapeException


  public EscapeException (String detailsString)
  {
    super (detailsString);
  } // EscapeException
} // EscapeException
