package com.jalnotor.tta.admin.common.actions;

/**
 *
 * Anonymous lookup failed. N.B. Could be permissioning (not public)
 * or something more fundamental...
 *  
 *
 */
public class AnonlookupFailedException extends Exception
{
  /**
   * Thrown when an anonymous lookup fails; the cause may be permissions or something else.
   */
  public AnonlookupFailedException(String s)
  {
    super(s);
  }
  
  public AnonlookupFailedException()
  {
    super();
  }


}
