/*
 * Authenticator that ignores its connection and whose handshake does nothing; the factory returns
 * it for NOAUTH and unknown types.
 */
package com.jalnotor.tta.soap.services.proxy;

public class NULLSOAPConnectionAuthenticator implements ISOAPConnectionAuthenticator {

    public NULLSOAPConnectionAuthenticator(IProxyConnection connection) {
        // Nothing to do...
    }

    public void startAuthenticationHandShake () throws Exception {
        // Nothing to do...
    }

}
