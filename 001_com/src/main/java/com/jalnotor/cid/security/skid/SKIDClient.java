package com.jalnotor.cid.security.skid;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/** 
 *
 * Represents the client in the SKID authentication protocol.
 * @see ISKIDServer
 */
public class SKIDClient extends SKIDAuthenticator
{
  /**
   * The client creates its own SecureRandom and the default HMAC.
   */
  public SKIDClient(Key skey)
      throws InvalidKeyException, NoSuchAlgorithmException
  { super(skey); }


  /** 
   * Authenticate with the server as a particular entity
   * @param server SKID server to authenticate to
   * @param alicesId Alice's ID (client in this case)
   * @return The ID of Bob which is Bob's name for this server.
   * @throws AuthenticationException 
   */
  public String authenticate(ISKIDServer server,String alicesId)
      throws AuthenticationException
  {
    //Alice picks a new random number for this run of the protocol
    this.r= new byte[RAND_LENGTH];
    // A fresh random value each run stops an old Bob reply from being accepted again.
    rand.nextBytes(this.r);

    //initiate the protocol and get Bob's part
    SKIDMark bobsSKIDMark= server.getBobsSKIDMark(this.r,alicesId);

    // A null mark from the server is treated as a refusal.
    if (bobsSKIDMark == null) // Bob refused
      throw new RefusedAuthenticationException(alicesId);

    //step 3: Alice computes her MAC and compares it with Bob's
    byte[] bobsMAC= bobsSKIDMark.getMAC();
    // The ID is the one Bob sends back, so the value returned below is whatever identity Bob's MAC
    // covers.
    byte[] calcdBobsMAC= bobsSKIDMAC(this.r,bobsSKIDMark.getR(),bobsSKIDMark.getID());

    // A length mismatch or any differing byte means Bob did not prove he holds the key, so Alice
    // stops before sending her own MAC.
    if (bobsMAC.length != calcdBobsMAC.length)
      throw new DifferentMACException();
    for (int i= 0; i < bobsMAC.length; i++)
      if (bobsMAC[i] != calcdBobsMAC[i]) 
        throw new DifferentMACException();

    //step 4: Bob should verify this and authenticate Alice
    if (server.authenticateAlicesMAC(alicesSKIDMAC(bobsSKIDMark.getR(),alicesId)))
      return bobsSKIDMark.getID();
    throw new RefusedAuthenticationException(alicesId); 
  }

};
