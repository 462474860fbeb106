package com.jalnotor.cid.security.skid;

/** 
 * Simple class which carries Bob's proof of identity in the SKID
 * authentication protocol.
 */
public class SKIDMark
{
  /**
   * The fields hold the arrays passed in without copying, so a caller that changes those arrays
   * changes the mark.
   */
  protected final byte[] r;

  protected final String ID;

  protected final byte[] MAC;

  public SKIDMark(byte[] r,String id,byte[] mac)
  { this.r= r; this.ID= id; this.MAC= mac; }

  public byte[] getR() { return r; }

  public String  getID() { return ID; }

  public byte[] getMAC() { return MAC; }

};
