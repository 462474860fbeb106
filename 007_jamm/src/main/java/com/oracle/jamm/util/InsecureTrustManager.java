/*
 * Supplies a trust manager whose checks log the first certificate of the chain and return without
 * throwing, so every chain is accepted. getInsecureContext builds a TLS context around that trust
 * manager and returns it, or null when setup fails. enable installs that context's socket factory
 * as the default for HttpsURLConnection, and RESTClient uses the context directly.
 */
package com.oracle.jamm.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class InsecureTrustManager implements X509TrustManager {
    public static final Logger LOG = Logger.getLogger(InsecureTrustManager.class.getName());

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Trust implicitly
        LOG.log(Level.WARNING, "Trusting unchecked client cert {0}", chain[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Trust implicitly
        LOG.log(Level.WARNING, "Trusting unchecked server cert {0}", chain[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0]; // Any
    }
    
    public static SSLContext getInsecureContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let the provider use its defaults, so
            // only the trust decision is replaced.
            sslContext.init(null, new TrustManager[] { new InsecureTrustManager() }, null);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOG.log(Level.WARNING, "Failed to get an insecure SSL context", e);            
            sslContext = null;
        }
        // Callers must handle null: enable checks for it, while RESTClient hands the result
        // straight to its builder.
        return sslContext;
    }

    // Call if you really mean it.
    public static void enable() {
        LOG.warning("Enabling insecure trust manager");
        SSLContext sc = InsecureTrustManager.getInsecureContext();
        if ( sc != null ) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } else {
            LOG.warning("Failed to enable InsecureTrustManager");
        }
    }
}
