/*
 * A POSIXTimeZoneException that also carries an int reason code, one of the STD through
 * ILLEGAL_TIME constants; rule and type go to the superclass.
 */
package com.jalnotor.cid.common;

public class IllegalPOSIXTimeZoneException
  extends POSIXTimeZoneException
{
private int reason;
public final static int STD = 0;
public final static int STD_OFFSET = 1;
public final static int DST = 2;
public final static int DST_OFFSET = 3;
public final static int RULE = 4;
public final static int ILLEGAL_TIME = 5;

public IllegalPOSIXTimeZoneException(int reason, String rule, String type)
  {
  super(rule, type);
  this.reason = reason;
  }
  
public int getReason()
  {
  return(reason);
  }
}
