/*
 * Checked naming exception raised when a peer's certificate authority cannot be trusted; it
 * carries that CA certificate for callers to inspect.
 */
package com.jalnotor.tta.admin.common;

import java.security.cert.X509Certificate;

import javax.naming.NamingException;

public class CannotTrustPeerException extends NamingException {
    private X509Certificate peerCACert;
    
    public CannotTrustPeerException(X509Certificate cert) {
        super("Unable to trust peer CA");
        this.peerCACert = cert;
    }
    
    public X509Certificate getPeerCACert() {
        return this.peerCACert;
    }
}
