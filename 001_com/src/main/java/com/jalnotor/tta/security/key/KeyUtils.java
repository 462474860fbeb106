package com.jalnotor.tta.security.key;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.util.ServerShortNames;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Key Utilities.
 * Provide common means of retrieving certificates etc.
 */
public class KeyUtils
{
	/**
	 * Reset peer key in keystore and write to file. Return a new key from peer keystore.
	 *
	 *@param peerHosts An array of Strings containing the name of the peerHosts.
	 *@return key The peer key from the master's keystore.
	 *@throws KeyStoreException If unable to read or write a keyStore.  
	 *@throws java.io.IOException If can't close keystore.
	 *@see com.jalnotor.tta.security.key.KeyNames#PEER_KEY
	 */
	public static Key resetPeerKey(String [] peerHosts) throws KeyStoreException, IOException {
		FileOutputStream os = null;
		Key peerKey = null;
		try {
			// The store passed to ks.store is the shared policy keystore, so the new entry
			// persists to the key file.
			KeyStore ks = BasicServerPolicy.getBasicServerPolicy().getKeyStore();
			// Use SecureRandom to create new password
			SecureRandom sec = new SecureRandom();
			// 32 random bytes, i.e. a 256-bit secret, are stored as the peer key entry.
			byte[] key = new byte[32];
			sec.nextBytes(key);
			
			// setKeyEntry with a null chain replaces any existing PEER_KEY entry.
			ks.setKeyEntry(KeyNames.PEER_KEY, key, null);
			os = new FileOutputStream(BasicServerPolicy.getBasicServerPolicy().getKeyFile());
			ks.store(os, null);

			// The key is read back from the store so the caller gets the entry in its stored form.
			peerKey = ks.getKey(KeyNames.PEER_KEY, null);
		} catch (NoSuchProviderException e) {
			throw new KeyStoreException("Couldn't get Keystore", e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException("Couldn't find data integrity algorithm when storing keystore.", e);
		} catch (CertificateException e) {
			throw new KeyStoreException("Couldn't store one of the certificates inthe keystore.", e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException("Couldn't get newly created key back from keystore.", e);
		} finally {
			if (os != null) {
				// Closing in finally keeps the key file from staying open when store or getKey
				// throws.
				os.close();
			}
		}
		// Called only once the new key is stored; if any step above fails, the old CA entries
		// stay.
		KeyUtils.removeMastersPeerCA(peerHosts);
		return peerKey;
	}

	/** 
	 * Remove the master's peer CA because we have a new peer key entry.
	 *
	 *@param peerHosts An array of Strings containing the name of the peerHosts.
	 *@throws java.security.KeyStoreException If can't delete alias.
	 *@throws java.io.IOException If can't close or write keystore.
	 *@see com.jalnotor.tta.security.key.KeyNames#PEER_KEY
	 */
	public static void removeMastersPeerCA(String [] peerHosts) throws KeyStoreException, IOException {		
		try {
			KeyStore ks = BasicServerPolicy.getBasicServerPolicy().getTrustStore();
			for (int i = 0; i < peerHosts.length; i++) {
				try {
					// Entries are found by raw host name plus " ca", not by getCaCertAlias, so a
					// shortened alias for a long host name is not matched.
					ks.deleteEntry(peerHosts[i] + ServerShortNames.CACERT_CN_SUFFIX);
				} catch (KeyStoreException e) {
					// If we can't delete a name, we can only ignore since there might be more.
				}
			}
			try {
				// The peer SSL socket factory is rebuilt after the trust store is saved so new
				// connections stop trusting the removed CAs.
				BasicServerPolicy.getBasicServerPolicy().setTrustStore(ks);
				BasicServerPolicy.resetPeerSSLSocketFactory();
			} catch (Exception e) {
				// We have done the best we can.
			}
		} catch (GeneralSecurityException e) {
			// If we can't get the truststore, we can't get a masters CA to get confused about.
		}
	}


}
