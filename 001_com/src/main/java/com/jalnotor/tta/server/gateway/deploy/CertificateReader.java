/*
 * Reads the peer CA certificate and the web server's SSL certificate as PEM text from fixed paths
 * under the install directory. The peer CA file must be present and readable, while a missing SSL
 * certificate yields null.
 */
package com.jalnotor.tta.server.gateway.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateReader {

    private static final Logger LOG = Logger.getLogger(CertificateReader.class.getName());
    private static final String PEER_CA_FILENAME = "/var/info/certs/PeerCAcert.pem";
    private static final String SSL_CERT_FILENAME = "/var/tsp/cert.pem";
    
    private final Path peerCA;
    private final Path sslCert;
    private final boolean isSecure;

    public CertificateReader(String installDir, boolean isSecure) {
        this.peerCA = Paths.get(installDir + PEER_CA_FILENAME);
        this.sslCert = Paths.get(installDir + SSL_CERT_FILENAME);
        this.isSecure = isSecure;
    }

    public String getPeerCACert() throws IOException, OutOfMemoryError, SecurityException {
        return readCert(peerCA, true);
    }

    public String getSSLCert() throws IOException, OutOfMemoryError, SecurityException {
        return readCert(sslCert, false);
    }

    /**
     * With required true, a missing or unreadable file throws FileNotFoundException. With false it
     * returns null without logging. Read errors, including an out-of-memory error on a large file,
     * are logged and rethrown unchanged.
     */
    private String readCert(Path p, boolean required) throws IOException, OutOfMemoryError, SecurityException {

        String result = null;

        // The check runs before the read, so a file removed in between still reaches the catch
        // below as an IOException.
        if (Files.notExists(p) || !Files.isReadable(p)) {
            if (required) {
                LOG.log(Level.WARNING, "Unable to read cert: {0}", p);
                throw new FileNotFoundException("Unable to read cert file");
            }
        } else {

            try {
                result = Files.readString(p);
                LOG.log(Level.FINEST, "Read cert from {0}\n{1}", new Object[]{p, result});
            } catch (IOException | OutOfMemoryError | SecurityException e) {
                LOG.log(Level.WARNING, "Error reading cert: {0}", e);
                throw e;
            }
        }
        return result;
    }
}
