package com.jalnotor.tta.common.connection.josi;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class JosiAuthenticator extends Authenticator {

    private PasswordAuthentication pass = null;

    /**
     * Create the authenticator with no info for making authentication; the
     * peer key from the server key store is then used for JOSI requests.
     */
    public JosiAuthenticator() {
    }

    /**
     * Fill in the information wit the name and the given password.
     */
    public JosiAuthenticator(PasswordAuthentication aPass) {
        pass = aPass;
    }

    /**
     * Return the given credentials, or for JOSI requests without them the
     * peer name with its Base64-encoded key.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        if(pass == null) {
             if(getRequestingProtocol().equals("JOSI")) {
                 try {
                	 // We use the Peer Name
                	 String peerName = "tta.server.peer";
                	 String keyValue = Base64.encode(BasicServerPolicy.getBasicServerPolicy().getKeyStore()
                	         .getKey(peerName, null).getEncoded());
                     return new PasswordAuthentication(peerName, keyValue.toCharArray());
                 } catch(Exception e) {
                     // no key available: no credentials
                 }
             }
        }
        return pass;
    }
}
