package com.jalnotor.tta.client.so.lwplugin.soap2;

/** 
 * Exception class for XML quoting problems.
 *
 */

public class QuoteException extends XmlException2
{
  /**
   * Raised by checkQuoting when a value holds both quote kinds.
   */
  public QuoteException ()
  {
  } // QuoteException


  public QuoteException (String detailsString)
  {
    super (detailsString);
  } // QuoteException
} // QuoteException
