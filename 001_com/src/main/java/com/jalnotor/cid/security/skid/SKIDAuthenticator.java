package com.jalnotor.cid.security.skid;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;

/** 
 * Provides the shared functionality between the client and the server 
 * in the SKID authentication protocol.
 */
public abstract class SKIDAuthenticator 
{
  /**
   * Each run uses 16 random bytes, on both the client and the server side.
   */
  protected final int RAND_LENGTH= 16;
  
  /**
   * One Mac object is shared by every MAC computation in this instance, so calls must not overlap
   * between threads.
   */
  protected Mac mac;

  protected SecureRandom rand; 

  protected Key skey;
  
  protected byte[] r; 

  public SKIDAuthenticator(Mac mac, SecureRandom rand, Key skey) 
      throws InvalidKeyException, NoSuchAlgorithmException {
      initialise(mac, rand, skey);
  }

  public SKIDAuthenticator(Key skey)
      throws InvalidKeyException, NoSuchAlgorithmException {
      this(null, new SecureRandom(), skey);
  }

  /**
   * This form leaves mac, rand and skey null; initialise must be called before any MAC method is
   * used.
   */
  public SKIDAuthenticator() {}

  public void initialise(Key skey)
      throws InvalidKeyException, NoSuchAlgorithmException {
      this.initialise(null, new SecureRandom(), skey);
  }

  /**
   * When no Mac is supplied, HmacSHA1 is tried first and the alias "HMAC-SHA" is the fallback.
   * Both sides must end up with the same algorithm and key, or the MACs will not match.
   */
  private void initialise(Mac mac, SecureRandom rand, Key skey)
      throws InvalidKeyException, NoSuchAlgorithmException {

    if (mac == null) {
      try {
        mac = Mac.getInstance("HmacSHA1");
      } catch (NoSuchAlgorithmException ex) {
        mac = Mac.getInstance("HMAC-SHA");
      }
    }

    this.mac = mac;
    this.rand = rand;
    this.skey = skey;
    // init throws InvalidKeyException if the key does not suit the chosen MAC algorithm.
    mac.init(this.skey);

    //construct this authenticator's random number
    r= new byte[RAND_LENGTH];
    rand.nextBytes(r);
  }

    /** 
   * Forms a MAC from the random numbers of the client and server
   * and the server's ID.
   * @param alicesR Alice's random number
   * @param bobsR Bob's random number
   * @param bobsId Bob's ID
   * @return a message authentication code (MAC) to be used by the
   *         server to authenticate itself to the client
   */
  public byte[] bobsSKIDMAC(byte[] alicesR,byte[] bobsR,String bobsId) throws IllegalStateException
  {
    // The order of the inputs is part of the protocol: alicesR, then bobsR, then the ID. Both
    // sides must feed them in this same order.
    mac.update(alicesR);
    mac.update(bobsR);
    try {
      mac.update(bobsId.getBytes("UTF8"));
    } catch (UnsupportedEncodingException uex) { }
    // doFinal resets the Mac, so the next computation starts clean.
    return mac.doFinal();
  }

  /** 
   * Completes the proof of authentication of the 
   * client to the server by forming a MAC from
   * Bob's random number and Alice's ID.
   * @param bobsR Bob's random number
   * @param alicesId Alice's ID
   * @return final message authentication code (MAC) needed by the 
   *         server to authenticate the client's identity
   */
  public byte[] alicesSKIDMAC(byte[] bobsR,String alicesId)
  {
    // Only Bob's random bytes and Alice's ID go in here, which keeps this MAC distinct from Bob's
    // MAC.
    mac.update(bobsR);
    try {
      mac.update(alicesId.getBytes("UTF8"));
    } catch (UnsupportedEncodingException uex) { }
    return mac.doFinal();
  }

  /** 
   * Returns the length of a random number used for a particular
   * SKID client and server
   * @return Random number length
   */
  public int getRandLength() { return RAND_LENGTH; }

  /** Returns the length of an MAC used for a particular
   * SKID client and server
   * @return MAC number length
   */
  public int getMACLength() { return mac.getMacLength(); }
};
