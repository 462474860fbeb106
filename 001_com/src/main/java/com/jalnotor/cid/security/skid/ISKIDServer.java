package com.jalnotor.cid.security.skid;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * An interface for the server side of the SKID authentication protocol.
 */
public interface ISKIDServer
{
  /**
   * Sent by the client to the server to initiate the authentication protocol.
   * @param alicesR Alice's random bytes to be used as part of constructing the MAC
   * @param alicesId Alice's ID to be used as part of constructing the MAC
   * @return A SKIDMark ID, Random bytes & Bob's MAC formed using them
   * @throws AuthenticationException
   */
  SKIDMark getBobsSKIDMark(byte[] alicesR,String alicesId) throws AuthenticationException;

  /**
   * Sent by the client to the server to complete the authentication protocol.
   * @param alicesMAC Alice's MAC formed using the client's ID and random bytes
   * @return true if the given MAC is the one we expected to see, false otherwise
   * @throws AuthenticationException for example
   *          <ul> 
   *          <li>IllegalAuthenticatorStateException - indicates can't
   *          perform authentication because the protocol has not
   *          been started on the server
   *          </ul>
   */
  boolean authenticateAlicesMAC(byte[] alicesMAC) throws AuthenticationException;

 /**
  * Should be called before anything else. Means that 
  * the server does not have to be constructed purely
  * with a secret key (i.e. can hold the secret key)
  * @param key The secret key shared by parties
  * @param bobsId Bob's ID
  */
 void initialise(Key key,String bobsId) throws InvalidKeyException, NoSuchAlgorithmException;

};
