/*
 * Implements a KeyStore type that holds keys in a Hashtable keyed by alias and saves them as text.
 * engineSetKeyEntry with a password seals the key with passwordCipher and keeps salt, IV and
 * ciphertext as the entry's key bytes; engineGetKey with the same password opens them again.
 * engineStore writes every entry through KeyEntry.writeToStream, and engineLoad rebuilds entries
 * with KeyEntry.readFromTokenizer until input ends. Certificate queries and engineIsKeyEntry
 * answer null or false.
 */
package com.jalnotor.cid.security.jceprovider.keystore;

import com.jalnotor.cid.common.Base64;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps entries in memory and stores them as text, one entry per line in the form alias:flag:hex
 * time:base64 key. A key set with a password has the flag 1 and is kept and written as salt, IV and
 * the AES/GCM encryption of the key under a PBKDF2 key from the password.
 */
public final class FileKeyStoreSpi extends KeyStoreSpi implements Serializable {

	private static final long serialVersionUID = 8259761957053453838L;

	/**
	 * The same charset is used for writing in writeToStream and for reading in engineLoad, so
	 * stored files read back byte for byte.
	 */
	private static final String FILE_ENCODING = "utf8";

	/**
	 * The sealed key bytes are laid out as 16 bytes salt, then 12 bytes GCM IV, then ciphertext
	 * with its 16-byte tag.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int PBE_ITERATIONS = 100000;

	public static class KeyEntry implements Serializable {

		String alias;
		boolean isEncrypted;
		Date creation;

		Key key;
		Certificate[] chain;

		/**
		 * Used by engineLoad; the creation date set here is overwritten by the timestamp read from
		 * the line.
		 */
		public KeyEntry() {
			creation = new Date();
		}

		public KeyEntry(String alias, boolean isEncrypted, Key key, Certificate[] certs) {
			this.alias = alias;
			this.isEncrypted = isEncrypted;
			this.key = key;
			this.chain = certs;
			creation = new Date();
		}

		/**
		 * The syntax is rebuilt on every call so that the colon separates fields. Letters, digits,
		 * the Base64 symbols, space, dot and hyphen form words, so an alias may contain spaces.
		 * End of line is reported as its own token.
		 */
		public void readFromTokenizer(StreamTokenizer st) throws IOException, ClassNotFoundException {
			st.resetSyntax();
			st.whitespaceChars(0x3a, 0x3a);
			st.wordChars(0x61, 0x7a);
			st.wordChars(0x41, 0x5a);
			st.wordChars(0x30, 0x39);
			st.wordChars(0x2b, 0x2b); // A-Za-z0-9+
			st.wordChars(0x2d, 0x2d); // -
			st.wordChars(0x2f, 0x2f); // /
			st.wordChars(0x3d, 0x3d); // =
			st.wordChars(0x20, 0x20); // space
			st.wordChars(0x2e, 0x2e);
			st.eolIsSignificant(true);
			int token;
			// Read out the alias.
			token = st.nextToken();
			// Line terminators left from the previous entry, and any blank lines, are skipped
			// before the alias.
			while (token == StreamTokenizer.TT_EOL)
				token = st.nextToken();
			if (token == StreamTokenizer.TT_WORD)
				alias = st.sval;
			else if (token == StreamTokenizer.TT_EOF)
				throw new EOFException();
			else
				throw new IOException(
						"Failed to parse key file. Expected token of type StreamTokenizer.TT_WORD. Current token: "
								+ st.toString());

			// Read out the encryption flag
			token = st.nextToken();
			if (token == StreamTokenizer.TT_WORD)
				isEncrypted = st.sval.equals("1") ? true : false;
			else
				throw new IOException(
						"Failed to parse key file. Expected token of type StreamTokenizer.TT_WORD. Current token: "
								+ st.toString());

			// Read out the creation timestamp
			token = st.nextToken();
			long time;
			if (token == StreamTokenizer.TT_WORD) {
				// The time is hex milliseconds, for example "1f4" gives 500; text that is not hex
				// throws NumberFormatException rather than IOException.
				time = Long.parseLong(st.sval, 16);
				creation.setTime(time);
			} else
				throw new IOException(
						"Failed to parse key file. Expected token of type StreamTokenizer.TT_WORD. Current token: "
								+ st.toString());

			// Read out the encoded key
			token = st.nextToken();
			if (token == StreamTokenizer.TT_WORD) {
				byte[] encodedKey = Base64.decode(st.sval);

				// The file carries no algorithm name, so every loaded key is named "Skid", and
				// engineGetKey gives that name to a key it decrypts.
				key = new SecretKeySpec(encodedKey, "Skid");
			} else
				throw new IOException(
						"Failed to parse key file. Expected token of type StreamTokenizer.TT_WORD. Current token: "
								+ st.toString());

			// todo - read out the certificates
		}

		/**
		 * Writes one entry with no line terminator, which engineStore adds; the alias is written
		 * raw, so it reads back only if it holds word characters that readFromTokenizer accepts.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			// alias
			os.write(alias.getBytes(FILE_ENCODING));

			// separator
			os.write(":".getBytes());

			// isEncrypted flag
			byte[] enc = isEncrypted ? "1".getBytes(FILE_ENCODING) : "0".getBytes(FILE_ENCODING);
			os.write(enc);

			// separator
			os.write(":".getBytes());

			// creation date (long)
			os.write(Long.toHexString(creation.getTime()).getBytes(FILE_ENCODING));

			// separator
			os.write(":".getBytes());

			// key
			byte[] keyBytes = key.getEncoded();
			String base64Encoded = Base64.encode(keyBytes);
			// strip line breaks and other whitespace the encoder may have inserted
			StringBuilder base64 = new StringBuilder(base64Encoded);
			for (int i = 0; i < base64.length(); i++) {
				char c = base64.charAt(i);
				if (c <= ' ')
					base64.deleteCharAt(i);
			}
			os.write(base64.toString().getBytes(FILE_ENCODING));

			// todo - add certificates

			os.flush();
		}

		public String getAlias() {
			return alias;
		}

		public boolean isEncrypted() {
			return isEncrypted;
		}

		public Key getKey() {
			return key;
		}

		public Certificate[] getChain() {
			return chain;
		}

		public Date getCreation() {
			return creation;
		}

		@Override
		public String toString() {
			StringBuilder desc = new StringBuilder();
			desc.append("Key: ");
			desc.append(alias);
			desc.append(":");
			desc.append(isEncrypted ? "1" : "0");
			desc.append(":");
			desc.append(key);
			desc.append(":");
			if (chain != null) {
				for (Certificate element : chain) {
					if (element != null) {
						desc.append(element);
						desc.append(":");
					}
				}
			}
			desc.append(creation);
			return desc.toString();
		}
	}

	/**
	 * Alias to entry; a second entry under the same alias replaces the first.
	 */
	private final Hashtable<String, KeyEntry> keyStore = new Hashtable<String, KeyEntry>();

	public FileKeyStoreSpi() {
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (null == alias)
			return null;

		KeyEntry e = keyStore.get(alias);
		if (null == e)
			return null;

		// With no password only an unencrypted key is returned; a password gives the decrypted key
		// of an encrypted entry, and null for an unencrypted one.
		if (password == null) {
			if (e.isEncrypted) {
				throw new UnrecoverableKeyException("Attempted to retrieve an encrypted key using a null password");
			}
			return e.getKey();
		}

		if (e.isEncrypted) {
			// For a 16-byte key the sealed bytes are 16 salt + 12 IV + 16 ciphertext + 16 tag =
			// 60, so decryption reads from offset 28 for 32 bytes.
			byte[] sealed = e.getKey().getEncoded();
			try {
				return new SecretKeySpec(passwordCipher(Cipher.DECRYPT_MODE, password, sealed).doFinal(sealed,
						SALT_LENGTH + IV_LENGTH, sealed.length - SALT_LENGTH - IV_LENGTH), e.getKey().getAlgorithm());
			} catch (GeneralSecurityException ex) {
				// A wrong password makes the GCM tag check fail, which arrives here as a
				// GeneralSecurityException and is reported as an unrecoverable key with that
				// cause.
				UnrecoverableKeyException uke = new UnrecoverableKeyException("Cannot decrypt the key with the given password");
				uke.initCause(ex);
				throw uke;
			}
		}

		return null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// Hashtable.get throws NullPointerException for a null alias, unlike engineGetKey, which
		// returns null.
		KeyEntry e = keyStore.get(alias);
		if (null == e)
			return null;

		return e.getCreation();
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// A key given with a password is kept encrypted with it; with no password it is kept as it is.
		KeyEntry e = new KeyEntry(alias, false, key, chain);
		if (password != null) {
			// One random 28-byte block supplies both the salt and the IV, so sealing the same key
			// twice gives different bytes.
			byte[] sealed = new byte[SALT_LENGTH + IV_LENGTH];
			new SecureRandom().nextBytes(sealed);
			try {
				// The GCM output is the key's encoding followed by the 128-bit tag.
				byte[] encrypted = passwordCipher(Cipher.ENCRYPT_MODE, password, sealed).doFinal(key.getEncoded());
				// copyOf keeps salt and IV at the front and makes room for the ciphertext behind
				// them.
				sealed = Arrays.copyOf(sealed, SALT_LENGTH + IV_LENGTH + encrypted.length);
				System.arraycopy(encrypted, 0, sealed, SALT_LENGTH + IV_LENGTH, encrypted.length);
			} catch (GeneralSecurityException ex) {
				throw new KeyStoreException("Cannot encrypt the key", ex);
			}
			// The sealed bytes are kept under the original algorithm name, flagged so that
			// engineGetKey knows to decrypt them.
			e = new KeyEntry(alias, true, new SecretKeySpec(sealed, key.getAlgorithm()), chain);
		}
		keyStore.put(alias, e);
	}

	/**
	 * The AES/GCM cipher under the PBKDF2 key of the password, with the salt and IV at the start of
	 * saltAndIv.
	 */
	private static Cipher passwordCipher(int mode, char[] password, byte[] saltAndIv) throws GeneralSecurityException {
		// PBKDF2 reads only the first 16 bytes as salt and derives a 128-bit value, which becomes
		// an AES-128 key.
		PBEKeySpec spec = new PBEKeySpec(password, Arrays.copyOf(saltAndIv, SALT_LENGTH), PBE_ITERATIONS, 128);
		byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		// Clears the spec's own copy of the password once the key has been derived.
		spec.clearPassword();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is the 12 bytes after the salt, and the tag length is 128 bits.
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
		return cipher;
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		if (null == alias)
			throw new KeyStoreException("Alias cannot be null");

		if (null == key)
			throw new KeyStoreException("Key cannot be null");

		// Raw key bytes are stored unencrypted under the algorithm name "Unknown".
		Key k = new SecretKeySpec(key, "Unknown");
		KeyEntry e = new KeyEntry(alias, false, k, chain);
		keyStore.put(alias, e);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// todo - add support for certificate store
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (null == alias)
			throw new KeyStoreException("Alias cannot be null");
		// Removing an alias that is not present does nothing.
		keyStore.remove(alias);
	}

	@Override
	public Enumeration engineAliases() {
		// Enumerates the live table's keys, not a snapshot.
		return keyStore.keys();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		if (null == alias)
			return false;

		return keyStore.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return keyStore.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		// The store password is not used; keys set with a password are already encrypted.
		Enumeration e = keyStore.elements();
		while (e.hasMoreElements()) {
			KeyEntry entry = (KeyEntry) e.nextElement();
			entry.writeToStream(stream);
			// Write a line terminator
			stream.write("\n".getBytes(FILE_ENCODING));
		}

		stream.flush();
		// Closes the caller's stream, so nothing more can be written to it afterwards.
		stream.close();
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		// A null stream leaves any current entries as they are.
		if (stream == null)
			return;

		try {
			BufferedReader isr = new BufferedReader(new InputStreamReader(stream, FILE_ENCODING));
			StreamTokenizer sr = new StreamTokenizer(isr);
			for (;;) {
				// A fresh entry for each line. The loop ends only when readFromTokenizer meets end
				// of input before an alias. End of input inside an entry, or a bad token, throws
				// IOException; entries read before it stay in the store.
				KeyEntry entry = new KeyEntry();

				entry.readFromTokenizer(sr);
				// Loaded entries are added to existing ones, and a repeated alias keeps the later
				// line.
				keyStore.put(entry.getAlias(), entry);
			}
		} catch (EOFException e) {
			// End of file ends the load normally
		} catch (ClassNotFoundException e) {
			// The original exception is not attached as the cause.
			throw new IOException("Class not found");
		}
	}
}
