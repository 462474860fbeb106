package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.junit.Test;

/** The CA certificate is taken from the chain a peer presents when its CA is not yet trusted. */
public class ArrayAdminContextTest {

    /** A peer certificate (CN=peer) issued by CN=CA. */
    static final String PEER = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBVTCB/KADAgECAggCa4rAFTVE1DAKBggqhkjOPQQDAjANMQswCQYDVQQDEwJD\n"
            + "QTAgFw0yNjEyMTgxNjQzMjBaGA8yMTI2MTEyNDE2NDMyMFowDzENMAsGA1UEAxME\n"
            + "cGVlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCZDS24ly6UYLLWhg90Ojm+P\n"
            + "eOUc4jn8UbLhQUSb7rMQADdS4tCHa8G7dEw7L8UR1ebsJ31CHX4xZEp3ClJclvSj\n"
            + "QjBAMB0GA1UdDgQWBBQReppj7l7V/AviOtqWozYDP5qyfzAfBgNVHSMEGDAWgBSl\n"
            + "0xjPGBJkWEZvLNQqCxX/Q9SZUzAKBggqhkjOPQQDAgNIADBFAiEAqhGXcX+Fo6j/\n"
            + "CYEjxNGb6ksM5zfH8XzWyJBemWdVMDACIEV4WeB+mkkxGrpN5P644yKWsHWHARnR\n"
            + "c/GU1j2SRFbY\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void singlePeerCertificateWithoutItsCAGivesNoCA() throws Exception {
        X509Certificate peer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEER.getBytes(StandardCharsets.US_ASCII)));
        assertNull(new ArrayAdminContext(new Hashtable()).getCACertFromChain(new X509Certificate[] {peer}));
    }
}
