/*
 * Trust manager that passes every call to the wrapped manager. The one exception is a server-chain
 * rejection, which is rethrown as UntrustedCAException carrying the rejected chain.
 */
package com.jalnotor.cid.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DelegatingTrustManager implements X509TrustManager
{ 
  X509TrustManager tm;

  public DelegatingTrustManager (X509TrustManager tm)
  {
      this.tm = tm;
  }

  public void checkClientTrusted (X509Certificate[] chain, String authType)
      throws CertificateException
  {
    tm.checkClientTrusted(chain,authType); 
  }


  public void checkServerTrusted (X509Certificate[] chain, String authType)
      throws CertificateException
  {
    try {
      tm.checkServerTrusted(chain,authType);
    } catch (CertificateException e) {
      // Only the original exception's text is kept as the message; it is not attached as the
      // cause.
      throw new UntrustedCAException(chain, e.toString());
    }
  } 


  public X509Certificate[] getAcceptedIssuers()
  { 
    return tm.getAcceptedIssuers(); 
  }

}
