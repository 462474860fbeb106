/*
 * Builds SunX509 key managers from the SunJSSE provider for a JKS keystore file, reading the
 * password from a separate file. getDefault returns null instead of throwing when the keystore
 * file is absent or cannot be loaded, so callers must handle null.
 */
package com.jalnotor.cid.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeyManagers
{
    private static final Logger LOG = Logger.getLogger(KeyManagers.class.getName());
    public static final String DEFAULT_KEY_ALGORITHM = "SunX509";
    public static final String DEFAULT_KEY_PROVIDER = "SunJSSE";
    public static final String DEFAULT_KEYSTORE_TYPE = "jks";

    public static KeyManager[] getDefault( final Path path, final Path passwordfile)
    {
        if (Files.exists(path))
        {
            try
            {
                final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(DEFAULT_KEY_ALGORITHM, DEFAULT_KEY_PROVIDER);
                char[] keystorePassword = null;
                // Without a password file, the store and its keys are opened with a null password.
                if (Files.exists(passwordfile))
                {
                    // Line terminators are dropped and the lines are joined with no separator, so
                    // lines "ab" and "cd" give the password "abcd".
                    keystorePassword = Files.readAllLines(passwordfile).stream().collect(Collectors.joining()).toCharArray();
                }

                final KeyStore keyStore = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
                try (InputStream keyStoreStream = Files.newInputStream(path))
                {
                    keyStore.load(keyStoreStream, keystorePassword);
                }

                // The same password unlocks both the store and every private key in it.
                keyManagerFactory .init(keyStore, keystorePassword);

                return keyManagerFactory.getKeyManagers();
            }
            catch (IOException | NoSuchProviderException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException ex)
            {
                LOG.log(Level.WARNING, "Unable to load default keymanagers", ex);
            }
            // Reached only after an exception, since a successful load returns above.
            LOG.log(Level.WARNING, "No KeyManagers available for {0}", path);
        }
        else
        {
            LOG.log(Level.FINE, "No KeyManagers as keyfile {0} does not exist", path);
        }
        return null;
    }
}
