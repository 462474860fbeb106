package com.jalnotor.tta.client.so.lwplugin.soap2;

/** 
 * Exception class for XML problems.
 *
 */

public class XmlException2 extends RuntimeException
{
  /**
   * Unchecked, since it extends RuntimeException; callers need not declare it.
   */
  public XmlException2 ()
  {
  } // XmlException2


  public XmlException2 (String detailsString)
  {
    super (detailsString);
  } // XmlException2
} // XmlException2
