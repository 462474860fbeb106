/*
 * RuntimeException subtype with no added state, so callers needn't declare it.
 */
package com.jalnotor.tta.client.so.xml;

public class InvalidXMLException extends RuntimeException
{
  public InvalidXMLException()
  {
    super();
  }

  public InvalidXMLException(String message)
  {
    super(message);
  }
};
