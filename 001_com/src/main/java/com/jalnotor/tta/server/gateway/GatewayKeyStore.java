package com.jalnotor.tta.server.gateway;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.ServerLogPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Singleton providing access to gateway certificates in keystore.
 * 
 *
 */
public final class GatewayKeyStore {
	/**
	 * The location of the gateway keystore.
	 */
	public static final String KEYSTORE = "/var/info/gatewaycerts";
	
	/**
	 * The gateway keystore password.
	 */
	public static final String KEYPASS = "storeit";

	/**
	 * The instance.
	 */
	private static GatewayKeyStore instance;

	/**
	 * The location of the keystore.
	 */
	private final String keyStoreLocation;
	
	// protects the keystore
	private final ReentrantReadWriteLock lock;

	/**
	 * The keystore.
	 */
	private KeyStore gwKeyStore;
	
	/**
	 * Initialises the Gateway Keystore.
	 * 
	 * @param v is the server policy
	 */
	public static void initialise(final IServerPolicy v) {
		// Lazy creation under the class lock; later calls with a different policy are ignored once
		// an instance exists.
		synchronized (GatewayKeyStore.class) {
			if (instance == null) {
				instance = new GatewayKeyStore(v);
			}
		}
	}

	/**
	 * Gets instance of the GatewayKeyStore.
	 * 
	 * @return instance of the GatewayKeyStore
	 * @throws UninitialisedGatewayException if keystore is not initialised
	 */
	public static GatewayKeyStore getGatewayKeyStore() throws UninitialisedGatewayException {
		// Same lock as initialise, so a caller never sees a half-built instance.
		synchronized (GatewayKeyStore.class) {
			if (instance == null) {
				throw new UninitialisedGatewayException();
			}
			return instance;
		}
	}

	/**
	 * Private constructor.
	 * 
	 * @param v is the server policy
	 */
	private GatewayKeyStore(final IServerPolicy v) {
		// The install directory is prefixed to the fixed relative path, so it must not end in a
		// separator.
		keyStoreLocation = v.getBootstrapValues().getInstallDir() + KEYSTORE;
		// Fair lock: waiting writers are not starved by a steady stream of readers.
		this.lock = new ReentrantReadWriteLock(true);

		// Failures are only logged, so the instance is still published; gwKeyStore may stay null
		// if loading throws.
		try {
			this.gwKeyStore = loadKeyStore(this.keyStoreLocation);
		} catch (KeyStoreException e1) {
			ServerLogPolicy.POLICY.loadKeystoreGWFailed(e1);
		} catch (FileNotFoundException e) {
			ServerLogPolicy.POLICY.loadKeystoreGWNotExist(this.keyStoreLocation);
		}
	}

	/**
	 * Gets a list of certificates in the gateway keystore.
	 * 
	 * @return list of certificates in the gateway keystore
	 * @throws KeyStoreException if keystore issue
	 */
	public List<Certificate> getCertificatesList() throws KeyStoreException {
		// Read lock lets several readers enumerate at once while excluding writers that may
		// replace gwKeyStore.
		ReadLock readLock = this.lock.readLock();

		readLock.lock();

		try {
			final List<Certificate> certificates = new LinkedList<>();

			final Enumeration<String> e = this.gwKeyStore.aliases();
			while (e.hasMoreElements()) {
				final String a = e.nextElement();
				final Certificate c = this.gwKeyStore.getCertificate(a);
				certificates.add(c);
			}

			// Unmodifiable so callers cannot alter the snapshot; the certificates themselves are
			// the keystore's objects.
			return Collections.unmodifiableList(certificates);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Gets the entries from the keystore.
	 * 
	 * @return entries in the gateway keystore
	 * @throws KeyStoreException if keystore issue
	 */
	public List<SimpleImmutableEntry<String, Certificate>> getEntries() throws KeyStoreException {
		ReadLock readLock = this.lock.readLock();

		readLock.lock();

		try {
			final List<SimpleImmutableEntry<String, Certificate>> gEntries = new ArrayList<>();

			final Enumeration<String> e = this.gwKeyStore.aliases();
			while (e.hasMoreElements()) {
				final String a = e.nextElement();
				final Certificate c = this.gwKeyStore.getCertificate(a);
				gEntries.add(new SimpleImmutableEntry<>(a, c));
			}

			// Unlike getCertificatesList, this list is returned mutable.
			return gEntries;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Adds the certificates to the gateway keystore.
	 * 
	 * @param entries to add
	 * @param replaceExisting true if replacing existing certificates
	 * @throws KeyStoreException if keystore issue
	 * @throws DuplicateGatewayException if gateway already exists
	 */
	public void addCertsToKeyStore(final List<SimpleImmutableEntry<String, Certificate>> entries,
			final boolean replaceExisting) throws KeyStoreException, DuplicateGatewayException {
		WriteLock writeLock = this.lock.writeLock();

		writeLock.lock();

		// Unless the keystore is replaced, all aliases are checked before anything is written, so a
		// duplicate leaves the keystore unchanged.
		try {
			for (SimpleImmutableEntry<String, Certificate> simpleImmutableEntry : entries) {
				if (!replaceExisting && this.gwKeyStore.containsAlias(simpleImmutableEntry.getKey())) {
					throw new DuplicateGatewayException();
				}
			}

			// Replacing swaps in an empty keystore, dropping every existing entry before the new
			// ones are added.
			if (replaceExisting) {
				this.gwKeyStore = createKeyStore();
			}

			for (SimpleImmutableEntry<String, Certificate> simpleImmutableEntry : entries) {
				this.gwKeyStore.setCertificateEntry(simpleImmutableEntry.getKey(), simpleImmutableEntry.getValue());
			}

			// Persisting inside the write lock keeps the file and the in-memory store in step for
			// other writers.
			saveKeyStore(this.gwKeyStore, this.keyStoreLocation);
		} catch (DuplicateGatewayException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, including IO, is rewrapped as KeyStoreException carrying only the
			// message, losing the cause.
			throw new KeyStoreException(e.getMessage());
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Adds the certificate to the gateway keystore.
	 * 
	 * @param alias gateway alias
	 * @param certificate certificate
	 * @throws KeyStoreException if keystore issue
	 * @throws DuplicateGatewayException if the gateway already exists
	 * @throws IOException if IO issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate issue
	 */
	public void addCertToKeyStore(final String alias, final Certificate certificate)
			throws KeyStoreException, DuplicateGatewayException, IOException, NoSuchAlgorithmException,
			CertificateException {
		WriteLock writeLock = this.lock.writeLock();

		writeLock.lock();

		try {
			// The check and the insert both run under the write lock, so two callers cannot add
			// the same alias.
			addCertToKeyStore(this.gwKeyStore, alias, certificate);
			saveKeyStore(this.gwKeyStore, this.keyStoreLocation);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Adds a certificate to the given keystore.
	 * 
	 * @param keyStore keystore
	 * @param alias gateway alias
	 * @param certificate certificate
	 * @throws KeyStoreException if keystore issue
	 * @throws DuplicateGatewayException if gateway exists
	 * @throws IOException if IO issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate issue
	 */
	public static void addCertToKeyStore(final KeyStore keyStore, final String alias, final Certificate certificate)
			throws KeyStoreException, DuplicateGatewayException, IOException, NoSuchAlgorithmException,
			CertificateException {
		// Refuses to overwrite: setCertificateEntry would otherwise silently replace an existing
		// certificate.
		if (keyStore.containsAlias(alias)) {
			throw new DuplicateGatewayException();
		}
		keyStore.setCertificateEntry(alias, certificate);
	}

	/**
	 * Removes a certificate from the keystore.
	 * 
	 * @param alias gateway alias to remove
	 * @throws MissingGatewayException if gateway doesn't exist
	 * @throws KeyStoreException if keystore issue
	 * @throws IOException if IO issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate issue
	 */
	public void removeCertFromKeyStore(final String alias) throws MissingGatewayException, KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException {
		WriteLock writeLock = this.lock.writeLock();

		writeLock.lock();

		try {
			// Deletion happens in memory first; if saving then fails, memory and file differ until
			// the next save.
			removeCertFromKeyStore(this.gwKeyStore, alias);
			saveKeyStore(this.gwKeyStore, this.keyStoreLocation);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Removes a certificate from the keystore.
	 * 
	 * @param keyStore keystore
	 * @param alias gateway alias to remove
	 * @throws MissingGatewayException if gateway doesn't exist
	 * @throws KeyStoreException if keystore issue
	 * @throws IOException if IO issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate issue
	 */
	public static void removeCertFromKeyStore(final KeyStore keyStore, final String alias)
			throws MissingGatewayException, KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException {
		if (!keyStore.containsAlias(alias)) {
			throw new MissingGatewayException();
		}

		keyStore.deleteEntry(alias);
	}

	/**
	 * Loads the gateway keystore from disk, or creates an empty one if there is no file.
	 * 
	 * @param loc keystore file location
	 * @return keystore
	 * @throws KeyStoreException if keystore issue
	 * @throws FileNotFoundException if keystore file not found
	 */
	public static KeyStore loadKeyStore(final String loc) throws KeyStoreException, FileNotFoundException {
		KeyStore ks = null;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(loc);
			// A null password loads the entries without verifying the store's integrity.
			ks = KeyStore.getInstance("jks");
			ks.load(fis, null);
		} catch (Exception e1) {
			// Only a missing file yields an empty keystore, so the FileNotFoundException in the
			// signature is never thrown from here; a file that cannot be read or loaded is reported,
			// so that a later save does not overwrite the certificates stored in it.
			if (new File(loc).exists()) {
				throw new KeyStoreException(e1);
			}
			try {
				ks = createKeyStore();
			} catch (Exception e2) {
				throw new KeyStoreException(e2.getMessage());
			}
		} finally {
			// Close errors are swallowed so they cannot mask the loaded or created keystore.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		return ks;
	}

	/**
	 * Creates keystore.
	 * 
	 * @return created keystore
	 * @throws KeyStoreException if keystore issue
	 * @throws IOException if IO issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate issue
	 */
	protected static KeyStore createKeyStore()
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		final KeyStore ks = KeyStore.getInstance("jks");
		// A null stream makes load initialise an empty keystore instead of reading one.
		ks.load(null, KEYPASS.toCharArray());
		return ks;

	}

	/**
	 * Saves the keystore to disk.
	 * 
	 * @param keyStore keystore
	 * @param filename location of the keystore
	 * @throws IOException if IO issue
	 * @throws KeyStoreException if keystore issue
	 * @throws NoSuchAlgorithmException if algorithm issue
	 * @throws CertificateException if certificate exception
	 */
	public static void saveKeyStore(final KeyStore keyStore, final String filename)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		// Guards the case where construction left gwKeyStore unset.
		if (keyStore == null) {
			throw new KeyStoreException("No keystore available");
		}

		FileOutputStream fos = null;
		try {
			// Opening truncates the file, so a failing store leaves it empty or partial.
			fos = new FileOutputStream(filename);
			keyStore.store(fos, KEYPASS.toCharArray());

		} finally {
			if (fos != null) {
				fos.close();
			}
		}

	}

}
