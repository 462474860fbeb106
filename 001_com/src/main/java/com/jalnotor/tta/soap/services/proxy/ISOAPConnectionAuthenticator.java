/*
 * Runs an authentication handshake on a connection; failures are thrown.
 */
package com.jalnotor.tta.soap.services.proxy;

public interface ISOAPConnectionAuthenticator {

    public void startAuthenticationHandShake() throws Exception;

}
