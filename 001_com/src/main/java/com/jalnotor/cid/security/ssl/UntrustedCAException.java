/*
 * Certificate exception that keeps the rejected chain so whoever catches it can inspect it.
 */
package com.jalnotor.cid.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class UntrustedCAException extends CertificateException
{

  private X509Certificate[] chain;

  public UntrustedCAException (X509Certificate[] chain) {
    this.chain= chain;
  }

  public UntrustedCAException (X509Certificate[] chain, String msg) {
    super(msg);
    this.chain= chain;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public X509Certificate[] getCertificateChain () { 
    return chain;
  }
}
