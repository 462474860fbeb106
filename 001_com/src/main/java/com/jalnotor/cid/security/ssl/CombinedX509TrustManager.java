/*
 * Trust manager that first checks certificate chains against a JKS trust store read from a
 * configured file and, if that fails, against the JVM's default trust material. A chain accepted
 * by either is then also checked for date validity. When the directory watch service reports a
 * change to the file, fileChanged queues run on a single daemon thread. That thread rebuilds the
 * custom manager under the write lock and invalidates cached sessions of the default SSL context.
 * Checks and getAcceptedIssuers take the read lock, so they wait while a reload is in progress and
 * never see a half-built manager.
 */
package com.jalnotor.cid.security.ssl;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.services.DirectoryWatchService;
import com.jalnotor.tta.server.services.ServiceException;
import com.jalnotor.tta.server.watch.FileWatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CombinedX509TrustManager implements X509TrustManager, FileWatcher, Runnable
{
    private static final String KEY_STORE_TYPE = "JKS";
    private static final String TRUST_MANAGER_ALGORITHM = "PKIX";
    private static final Logger LOG = Logger.getLogger(CombinedX509TrustManager.class.getName());

    /**
     * Built once from the default trust material and never reloaded.
     */
    private X509TrustManager defaultTrustManager;
    /**
     * Rebuilt on each reload; null when the trust store could not be read or yields no X509
     * manager, in which case only the default manager decides.
     */
    private X509TrustManager customTrustManager;
    private final String trustStoreFileName;
    private final String trustStorePassword;
    private KeyStore keyStore;
    /**
     * Single daemon thread, so reloads run one at a time in the order change events arrive and do
     * not keep the JVM alive.
     */
    private final ExecutorService executorService;
    /**
     * Fair lock, so a waiting reload is not starved by a steady stream of certificate checks.
     */
    private final ReentrantReadWriteLock lock;

    public CombinedX509TrustManager(final String trustStoreFileName, final String trustStorePassword, final IServerPolicy policy)
    {
        this.trustStoreFileName = trustStoreFileName;
        this.trustStorePassword = trustStorePassword;

        executorService = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        lock = new ReentrantReadWriteLock(true);

        // Both managers exist before the watcher is registered, so a reload triggered by a change
        // event never races the initial load.
        createDefaultTrustManager();
        createCustomTrustManager();

        try
        {
            DirectoryWatchService.getService(policy).addListener(trustStoreFileName, this);
        }
        catch (final ServiceException | ClassNotFoundException | IOException | ConfigException e)
        {
            // A registration failure is logged and construction continues; the trust store is then
            // read only this once.
            LOG.log(Level.INFO, "Failed to add file watcher for:" + trustStoreFileName + " {0}", e);
        }
    }

    private void createDefaultTrustManager()
    {
        try
        {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
            // A null KeyStore makes the factory use the JVM's default trust material.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (final TrustManager trustManager : trustManagers)
            {
                if (trustManager instanceof X509TrustManager)
                {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    LOG.log(Level.FINEST, "Default trust manager created.");
                    // The first X509 manager returned is used; if there is none,
                    // defaultTrustManager stays null.
                    return;
                }
            }

            LOG.log(Level.SEVERE, "Failed to create the default trust manager");
        }
        catch (final Exception e)
        {
            LOG.log(Level.SEVERE, "Couldn't create default trust manager.", e);
        }
    }

    private void createCustomTrustManager()
    {
        final WriteLock lock = this.lock.writeLock();
        lock.lock();
        try
        {
            // Cleared first so that any failure below leaves no stale manager from the previous
            // file, and checks fall through to the default manager.
            customTrustManager = null;
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            try (FileInputStream trustStoreStream = new FileInputStream(trustStoreFileName))
            {
                // A null password still loads the JKS store, but its integrity check is then
                // skipped.
                keyStore.load(trustStoreStream, trustStorePassword != null ? trustStorePassword.toCharArray() : null);
            }

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
            trustManagerFactory.init(keyStore);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (final TrustManager trustManager : trustManagers)
            {
                if (trustManager instanceof X509TrustManager)
                {
                    customTrustManager = (X509TrustManager) trustManager;
                    LOG.log(Level.FINEST, "Custom trust manager created.");
                    return;
                }
            }

            LOG.log(Level.FINEST, "Failed to create the custom trust manager");
        }
        catch (final Exception e)
        {
            // Failures such as a missing file are logged only at FINEST and not rethrown, leaving
            // customTrustManager null.
            LOG.log(Level.FINEST, "Couldn't create the custom trust manager.", e);
        }
        finally
        {
            lock.unlock();
        }
    }

    private void checkCertificateChainValidity(final X509Certificate[] chain) throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Each certificate's validity period is checked against the current time. The first one
        // out of range is logged and its exception rethrown, so later certificates are not
        // checked.
        for (final X509Certificate certificate : chain)
        {
            try
            {
                certificate.checkValidity();
            }
            catch (final CertificateExpiredException e)
            {
                LOG.log(Level.SEVERE, "Detected an expired certificate: " + certificate.getSubjectX500Principal().getName(), e);
                throw e;
            }
            catch (final CertificateNotYetValidException e)
            {
                LOG.log(Level.SEVERE, "Detected a certificate that is not yet valid: " + certificate.getSubjectX500Principal().getName(), e);
                throw e;
            }
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        final Lock lock = this.lock.readLock();
        lock.lock();
        try
        {
            LOG.log(Level.FINEST, "Attempting to verify client with the custom trust manager");
            // Throwing here sends a missing custom manager into the same fallback path as a
            // rejected chain.
            if (customTrustManager == null)
            {
                LOG.log(Level.FINEST, "Custom trust manager was not configured");
                throw new CertificateException();
            }

            customTrustManager.checkClientTrusted(chain, authType);
            LOG.log(Level.FINEST, "Custom trust manager verified client");
        }
        catch (final CertificateException e)
        {
            LOG.log(Level.FINEST, "Verification failed with custom trust manager, attempting to verify client with default trust manager");
            // If the default manager also rejects the chain, its exception propagates. The finally
            // block still releases the read lock, and the validity check below is skipped.
            defaultTrustManager.checkClientTrusted(chain, authType);
            LOG.log(Level.FINEST, "Default trust manager verified client");
        }
        finally
        {
            lock.unlock();
        }

        LOG.log(Level.FINEST, "Checking validity of client certificate chain");
        // Runs after the read lock is released because it only reads the chain; it applies to
        // chains accepted by either manager.
        checkCertificateChainValidity(chain);
        LOG.log(Level.FINEST, "Client certificate chain has been validated");
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        final Lock lock = this.lock.readLock();
        lock.lock();
        try
        {
            LOG.log(Level.FINEST, "Attempting to verify server with the custom trust manager");
            // Same custom-then-default order and fallback as checkClientTrusted.
            if (customTrustManager == null)
            {
                LOG.log(Level.FINEST, "Custom trust manager was not configured");
                throw new CertificateException();
            }

            customTrustManager.checkServerTrusted(chain, authType);
            LOG.log(Level.FINEST, "Custom trust manager verified server");
        }
        catch (final CertificateException e)
        {
            LOG.log(Level.FINEST, "Verification failed with custom trust manager, attempting to verify server with default trust manager");
            defaultTrustManager.checkServerTrusted(chain, authType);
            LOG.log(Level.FINEST, "Default trust manager verified server");
        }
        finally
        {
            lock.unlock();
        }

        LOG.log(Level.FINEST, "Checking validity of server certificate chain");
        checkCertificateChainValidity(chain);
        LOG.log(Level.FINEST, "Server certificate chain has been validated");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        LOG.log(Level.FINEST, "Retrieving accepted issuers");
        final Lock lock = this.lock.readLock();
        lock.lock();
        try
        {
            // Without a custom store only the default issuers are reported.
            if (customTrustManager == null)
            {
                return defaultTrustManager.getAcceptedIssuers();
            }
            else
            {
                final X509Certificate[] customAcceptedIssuers = customTrustManager.getAcceptedIssuers();
                final int customAcceptedIssuersLength = customAcceptedIssuers.length;

                final X509Certificate[] defaultAcceptedIssuers = defaultTrustManager.getAcceptedIssuers();
                final int defaultAcceptedIssuersLength = defaultAcceptedIssuers.length;

                // Custom issuers come first, then the defaults: with 3 custom and 100 default
                // issuers the result has 103 entries, with the custom ones at indexes 0 to 2.
                final X509Certificate[] acceptedIssuers = new X509Certificate[customAcceptedIssuersLength + defaultAcceptedIssuersLength];

                System.arraycopy(customAcceptedIssuers, 0, acceptedIssuers, 0, customAcceptedIssuersLength);
                System.arraycopy(defaultAcceptedIssuers, 0, acceptedIssuers, customAcceptedIssuersLength, defaultAcceptedIssuersLength);

                return acceptedIssuers;
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String getFilename()
    {
        // Returns only the last path element, e.g. "/etc/tls/trust.jks" gives "trust.jks".
        final Path path = Paths.get(trustStoreFileName);
        return path.getFileName().toString();
    }

    @Override
    public void fileChanged()
    {
        // Hands the reload to the worker thread so the caller does not block on file I/O or the
        // write lock.
        executorService.execute(this);
    }

    private void invalidateSession(final SSLSessionContext sslSessionContext)
    {
        final Enumeration<byte[]> sessionIds = sslSessionContext.getIds();
        while (sessionIds.hasMoreElements())
        {
            final SSLSession session = sslSessionContext.getSession(sessionIds.nextElement());
            // getSession can return null for an id whose session went away after getIds was
            // called.
            if (session != null)
            {
                // Invalidated sessions cannot be resumed, so later connections do a full handshake
                // and are checked against the reloaded trust store.
                session.invalidate();
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            createCustomTrustManager();
            // Only the default SSL context's client and server session caches are cleared;
            // sessions of other contexts are untouched.
            final SSLContext sslContext = SSLContext.getDefault();
            invalidateSession(sslContext.getClientSessionContext());
            invalidateSession(sslContext.getServerSessionContext());
        }
        catch (final NoSuchAlgorithmException e)
        {
            // By this point the reload has already happened; only the session invalidation is
            // lost.
            LOG.log(Level.FINEST, "Could not invalidate trustmanager: {0}", e);
        }
    }
}
