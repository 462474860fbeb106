/*
 * Accepts every TLS host name and logs a warning for each one. enable installs it as the JVM-wide
 * default verifier for HttpsURLConnection. RESTClient instead passes an instance to its own client
 * builder.
 */
package com.oracle.jamm.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class InsecureHostnameVerifier implements HostnameVerifier {
    private static final Logger LOG = Logger.getLogger(InsecureHostnameVerifier.class.getName());

    @Override
    public boolean verify(String host, SSLSession session) {
        LOG.log(Level.WARNING, "Trusting unverified host {0}", host);
        return true;
    }

    // Call if you really mean it.
    public static final void enable() {
        LOG.warning("Enabling insecure hostname verifier");
        HttpsURLConnection.setDefaultHostnameVerifier(new InsecureHostnameVerifier());
    }
}
