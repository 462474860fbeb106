/*
 * Derives AES key material from two hex configuration keys and an optional 32-byte id file, then
 * uses it to encrypt username/password blobs and decrypt them back. The constructor builds the key
 * state once, or copies it from another instance. Each encrypt or decrypt call hashes the base key
 * with a per-call salt, takes the one static AES/CBC/NoPadding cipher under a fair single-permit
 * semaphore, runs doFinal, and releases the permit. Encryption appends a zero terminator and
 * random filler up to a multiple of 16 bytes. Decryption cuts the clear text at the first zero
 * byte.
 */
package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;

final public class TokencacheCrypto {

	private static final String CLASSNAME = "TokencacheCrypto";


	/**
	 * Its value is decoded into the two keys when the config key pair is absent, and it is unhexed
	 * and mixed into m_keyAES in both cases.
	 */
	protected static final String CONFIG_KEYS_PROP = "lorranix.config.passcache.cryptkey";

	// Additional configuration security dots that should be specified in
	// the directory server root DSE to allow read access to the token cache

	public static final String CONFIG_KEY1_PROP = "java.naming.tokencache.configkey1";
	public static final String CONFIG_KEY2_PROP = "java.naming.tokencache.configkey2";

	/**
	 * The constructor calls startsWith on this value directly, so it must be present in the
	 * environment.
	 */
	public static final String PROVIDER_URL = "java.naming.file.provider.url";



	/**
	 * Holds the 32 bytes read from the id file, or stays null when neither candidate file
	 * qualifies.
	 */
	private byte[] m_id;
	/**
	 * Has three entries: [0] and [1] come from generateServerKeys, and [2] comes from the master
	 * key. Entry [2] is null until the constructor sets it.
	 */
	private byte[][] m_skey;
	/**
	 * A 32-byte SHA-256 base key; each call hashes it again together with a salt to get the actual
	 * AES key.
	 */
	private byte[] m_keyAES;

	// does this entry have keys set to read clear text passwords?
	private boolean m_canRead = false;
	

	// Need only generate random bytes to allow use in passcache compatable
	// encryption.
	SecureRandom m_random = new SecureRandom();   




	/**
	 * With a shared instance, the key arrays are taken by reference rather than copied. Only
	 * m_random stays per instance.
	 */
	public TokencacheCrypto(Hashtable env, TokencacheCrypto shared)
		throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
	{
		if (shared != null)
	    {
			m_skey = shared.m_skey;
	    	m_canRead = shared.m_canRead;
	    	m_keyAES  = shared.m_keyAES;
	    	m_id      = shared.m_id;
	    }
		else
	    {
			String filename = null;

			// The cache id is stored in a regular file separate from the credentials
			FileInputStream fin = null;

			String providerURL = (String)env.get(PROVIDER_URL);
			// check for a current id file
			if (providerURL.startsWith("file://"))
			{
				int lastSlash = providerURL.lastIndexOf('/');
				String basePath = providerURL.substring(7, lastSlash);

				// Do we have an installed id file?
				filename = basePath + "/.tc";
				File pidFile = new File(filename);
				// The .tc file counts only if it exists and is exactly 32 bytes. Otherwise the
				// .tcupg file in the same folder is tried.
				if ((pidFile == null) || (pidFile.exists() == false) || (pidFile.length() != 32L))
				{
					// check for a previously saved id file
					filename = basePath + "/.tcupg";
					pidFile = new File(filename);
				}

				if ((pidFile != null) && (pidFile.exists() == true) && (pidFile.length() == 32L))
				{
					try {
						fin = new FileInputStream(filename);

						m_id = new byte[32];
						int bytesRead = fin.read(m_id);
						try { fin.close(); } catch (IOException ignore) {}

						if (bytesRead != m_id.length)
						{
						}
					} catch (FileNotFoundException fex) {
					} catch (IOException iox) {
					} catch (Exception ex) {
					}
		        }
			}

			String configKey1 = (String)env.get(CONFIG_KEY1_PROP);
			String configKey2 = (String)env.get(CONFIG_KEY2_PROP);


			String encKeys = (String)env.get(CONFIG_KEYS_PROP);
			byte keys[][];

			// Both plain config keys are needed to mark the instance as able to read. Otherwise
			// the two keys must come from decoding CONFIG_KEYS_PROP, which must yield at least two
			// strings.
			if (configKey1 != null && configKey2 != null)
			{
				m_canRead = true;
				keys = getKeys(configKey1, configKey2);
			}
			else
			{
				m_canRead = false;
				String[] strKeys = Code.decode(encKeys);
				keys = getKeys(strKeys[0], strKeys[1]);
			}

	        m_skey = generateServerKeys(keys[0]);

	        byte[] keymaster = generateMasterKey(keys[1], m_skey[1]);
	        m_skey[2] = generateKey(keymaster, 7);

	        // m_keyAES is SHA-256 over m_id, keys[1], the unhexed encKeys and keys[0], in that
	        // order. Changing any input or the order changes the key, so blobs written before
	        // would no longer decrypt.
	        m_keyAES = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil.arrayExtend(PasscacheUtil.arrayExtend(PasscacheUtil.arrayCopy(m_id), keys[1]), PasscacheUtil.unhexString(encKeys)), keys[0]));
	    }
	}



/**
 * Returns null when the cipher cannot be obtained or initialised, or when doFinal throws.
 * extractUsernamePwd reverses the result only when given the same salt.
 */
public byte[] generateUsernamePwdHash(byte[] salt, byte[] username_pwd)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
{
	byte[] hash = null;

	// one-way encrypt the username_pwd blob and set up the cryptor
	//
	SecretKeySpec m_keySpecAES = null;
	Cipher m_cryptorAES = null;

	byte sha256[] = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil.arrayCopy(m_keyAES), salt));
	try {
	   	m_keySpecAES = new SecretKeySpec(sha256, "AES");

	   	m_cryptorAES = getCachedCryptorAES();
	   	if (m_cryptorAES != null)
	   	{
    		byte[] iv = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
    		// extractUsernamePwd uses the same IV, which it must for CBC to round-trip.
    		m_cryptorAES.init(Cipher.ENCRYPT_MODE, m_keySpecAES, new IvParameterSpec(iv));
	   	}
	} catch (Exception ex) {
		if (m_cryptorAES != null)
		{
			// Init failed after the permit was taken, so the permit is given back here to avoid
			// blocking every later caller.
			releaseCachedCryptorAES();
			m_cryptorAES = null;
		}
	}

	// pad to be macroblocks of 16 bytes
	// with 8 bytes seed and 1 byte overspill marker.
	byte[] username_pwd_rounded = new byte[username_pwd.length+1];
	System.arraycopy(username_pwd,0,username_pwd_rounded,0,username_pwd.length);
	// This zero byte is the terminator that extractUsernamePwd searches for to find the end of the
	// data.
	username_pwd_rounded[username_pwd.length] = (byte)0;
	byte[] rnd = new byte[24];
   	int extend = -1;
	m_random.nextBytes(rnd);
	// NoPadding needs whole 16-byte blocks. For a 10-byte input: 11 with the terminator, plus 8
	// gives 19, rounded up to 32. The filler is then at least 8 and at most 23 bytes, which fits
	// in the 24 random bytes.
	extend = username_pwd_rounded.length + 8;
	if ((extend %16) != 0)
	{
	  	extend += 16-(extend %16);
	}

	byte[] encpt = PasscacheUtil.arrayExtend(username_pwd_rounded, rnd, extend);
	if (m_cryptorAES != null)
	{
		try
		{
			hash = m_cryptorAES.doFinal(encpt);
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e)	{
		} finally {
			// The permit is released whether doFinal succeeded or threw.
			releaseCachedCryptorAES();
		}
	}

    return hash;
}


/**
 * sha1 plays the role of the salt given to generateUsernamePwdHash. Returns null when the cipher
 * is unavailable or decryption throws.
 */
public byte[] extractUsernamePwd(byte[] sha1, byte[] encpt)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException, NamingException
{
	byte[] result_clear = encpt;
	byte[] password_clear = null;
	byte[] encpt_copy = new byte[encpt.length];
	System.arraycopy(encpt, 0, encpt_copy, 0, encpt.length);

	// setup decrypt cryptor
	SecretKeySpec m_keySpecAES = null;
	Cipher m_cryptorAES = null;
	byte sha256[] = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil.arrayCopy(m_keyAES), sha1));
	try {
	   	m_keySpecAES = new SecretKeySpec(sha256, "AES");

	   	m_cryptorAES = getCachedCryptorAES();
	   	if (m_cryptorAES != null)	{
    		byte[] iv = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
    		IvParameterSpec iv_spec = new IvParameterSpec(iv);
    		m_cryptorAES.init(Cipher.DECRYPT_MODE, m_keySpecAES, iv_spec);
	   	}
	} catch (Exception ex) {
		if (m_cryptorAES != null)
		{
			releaseCachedCryptorAES();
			m_cryptorAES = null;
		}
	}

	// Reset so that a failed or skipped decrypt returns null rather than the encrypted input.
	result_clear = null;
	if (m_cryptorAES != null)
	{
		try {
			result_clear = m_cryptorAES.doFinal(encpt_copy);
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} finally {
			releaseCachedCryptorAES();
		}
	}

	if (result_clear != null)
	{
	    // pwd should be an array of chars with the first char starting at index 0
	    // check for end of string, '\0'
	    for (int c=0; c<result_clear.length; c++)	    {
			if (result_clear[c] == (byte)0)
			{
			    password_clear = PasscacheUtil.arrayTruncate(result_clear, c);
			    break;
			}
	    }
	    if ((password_clear == null)&&(result_clear != null))
			password_clear = result_clear;
    }

	return password_clear;
}

/**
 * Returns null only if the digest is unavailable, yet every Java platform must provide both SHA-1
 * and SHA-256.
 */
private byte[] digestSHA(byte orig[], boolean sha256)
{
	byte sha1[] = null;
	MessageDigest sha1Calc = null;
	String digestType = sha256 ? "SHA-256" : "SHA-1";
	try {
		sha1Calc = MessageDigest.getInstance(digestType);
		sha1Calc.reset();
		sha1 = sha1Calc.digest(orig);
	} catch (NoSuchAlgorithmException e) {
	}

	return sha1;
}
private byte[] digestSHA256(byte orig[])
{
	return digestSHA(orig, true);
}

private byte[] digestSHA1(byte orig[])
{
	return digestSHA(orig, false);
}

/**
 * The flag true takes indices 1, 3, 5 and so on, while false takes 0, 2, 4. For example,
 * [a,b,c,d,e] with false gives [a,c,e].
 */
private byte[] extractOddsEvens(byte[] original, boolean even)
{
    byte[] extract = new byte[original.length];

    int i;
    int offset;
    int extracted;

    if (even)
    {
	offset = 1;
    }
    else
    {
	offset = 0;
    }

    extracted = 0;
    for (i=offset; i<original.length; i+=2)
    {
	extract[extracted] = original[i];
	extracted++;
    }
    return PasscacheUtil.arrayTruncate(extract, extracted);
}


private byte[] generateKey(byte[] orig, int digits)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException
{
    byte[] result;

    // SHA-1 yields 20 bytes, and taking the even indices leaves 10, which are then passed through
    // arrayTruncate with the given digit count.
    result = extractOddsEvens(digestSHA1(orig), false);
    result = PasscacheUtil.arrayTruncate(result, digits);
    return result;
}



private byte[][] generateServerKeys(byte[] master)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException
{
    byte[][] results = new byte[3][];

    // Integer halving: a 16-byte master gives 8 bytes, and a 17-byte master also gives 8.
    byte[] masterFirst  = PasscacheUtil.arrayTruncate(master, master.length/2);

   	// generate the device id from the user supplied master key
   	//
	byte[] id = generateKey(masterFirst, 7);
    results[0] = new byte[id.length];
    System.arraycopy(id, 0, results[0], 0, id.length);


   	// generate the second key from the first half of the master key
   	//
	byte[] rnd = new byte[master.length - master.length/2];
    System.arraycopy(master, master.length/2, rnd, 0, master.length - master.length/2);
    byte[] rnd_xsalt = generateKey(masterFirst, 8);
    results[1] = new byte[rnd_xsalt.length];
    System.arraycopy(rnd_xsalt, 0, results[1], 0, rnd_xsalt.length);

    // results[2] is still null here, so the caller must fill it before the array is used.
    return results;
}



private byte[] oneWayEncryption(byte[] orig, byte[] salt)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
{
    byte[] results = null;
    byte[] copy    = PasscacheUtil.arrayCopy(orig);

    // Hashes the input in 7-byte chunks, padding the last chunk with zeros. For a 16-byte input
    // the chunks are 7, 7 and 2 padded to 7, giving three 32-byte digests (96 bytes), which the
    // final SHA-1 reduces to 20 bytes.
    while (copy.length > 0)
    {
		byte truncate[] = copy;
		if (truncate.length < 7)
		{
			byte rnd[] = new byte[7];
			int extend = 7 - truncate.length;
			for (int ii=0; ii < extend; ii++)
			{
			    rnd[ii]=0;
			}
		    truncate = PasscacheUtil.arrayExtend(truncate, rnd, 7);
		    copy = truncate;
		}
		results = PasscacheUtil.arrayExtend(results, digestSHA256(truncate));
		copy    = PasscacheUtil.arrayTruncateHead(copy, 7);
    }

    results = digestSHA1(results);

    return results;
}


private byte[] generateMasterKey(byte[] orig, byte[] salt)
	throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
{
    byte[] masterv2;

    masterv2 = oneWayEncryption(orig, salt);
    return masterv2;
}



/**
 * Both arguments are hex strings. If either is null, a SecurityException is thrown instead of
 * returning partial keys.
 */
private byte[][] getKeys(String p_key1, String p_key2)
	throws SecurityException
{
    byte[] key1 = null;
    byte[] key2 = null;

    if ((p_key1 != null) && (p_key2 != null))
    {
	key1 = PasscacheUtil.unhexString(p_key1);
	key2 = PasscacheUtil.unhexString(p_key2);
    }
    else
    {
	throw new SecurityException("no encryption keys supplied");
    }

    return new byte[][] { key1, key2 };
}

/*
 * Acquire the shared cipher (AES/CBC/NoPadding) used for de/encryption.
 * The cipher is guarded by a semaphore; callers must release it with
 * releaseCachedCryptorAES() once doFinal() has completed. A null return
 * holds no permit and must not be released.
 * 
 * @see releaseCachedCryptorAES()
 */
 
private static Cipher sm_cryptorAES;
/**
 * Fair, with one permit: every instance in every thread shares the one static Cipher, so only one
 * caller can init and run it at a time.
 */
private static final Semaphore sm_cryptorAESLock = new Semaphore(1, true);
private Cipher getCachedCryptorAES() 
		throws NoSuchProviderException, NoSuchAlgorithmException 
{ 
	try {
		sm_cryptorAESLock.acquire();
		if (sm_cryptorAES == null)
		{
			// The cipher is created lazily while the permit is held, so only one instance is ever
			// built.
			sm_cryptorAES = Cipher.getInstance("AES/CBC/NoPadding");
		}
		return sm_cryptorAES;
	} catch (NoSuchPaddingException e) {
		sm_cryptorAESLock.release();
		return null;	// hope that this fails silently due to NULL Cipher
	} catch (InterruptedException e) {
		// acquire was interrupted, so no permit is held and none is released.
		return null; 	// hope that this fails silently due to NULL Cipher
	}		
}
 
/**
 * Call exactly once for each non-null result of getCachedCryptorAES, after doFinal. An extra call
 * would add a second permit.
 */
private void releaseCachedCryptorAES() {
	sm_cryptorAESLock.release();
}

} // class TokencacheCrypto
