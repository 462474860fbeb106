/*
 * Unchecked InvalidXMLException subtype with no added state.
 */
package com.jalnotor.tta.client.so.xml;

public class InvalidNameException extends InvalidXMLException
{
  public InvalidNameException()
  {
    super();
  }

  public InvalidNameException(String message)
  {
    super(message);
  }

};
