package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.tta.common.genutils.Code;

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

/**
 * Passcache encryption/decryption.
 */
public final class PasscacheCrypto
{
	/**
	 * Constructor. If <i>ctx</i> is <b>NULL</b>, then this will be a "regular" context (and
	 * the server keys will be generated). Otherwise the key material of <i>ctx</i>
	 * is shared.
	 * <td><i>env</i></td>
	 * Context's environment
	 * <td><i>ctx</i></td>
	 * "parent" context (or <b>NULL</b>)
	 */
	public PasscacheCrypto(Hashtable env, PasscacheCrypto ctx) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
	{
		byte[] keyMaster = null;
		String cryptKey;
		byte[][] keyBytes;
		String dnsVersion;

		if (ctx != null)
		{
			m_skey = ctx.m_skey;
			m_canRead = ctx.m_canRead;
			m_doAES = ctx.m_doAES;
			m_keyAES = ctx.m_keyAES;
			m_id = ctx.m_id;
			m_decrypt46 = ctx.m_decrypt46;
		}
		else
		{
			// look for an id file (.pc or .pcupg) beside the provider URL
			String url = (String)env.get( PROVIDER_URL );
			if (url.startsWith("file://"))
			{
				int idx = url.lastIndexOf('/');
				String id = null;
				boolean isupgrade = false;

				dnsVersion = (String)(env.get("UpgradeVersion"));
				if ((dnsVersion != null) && (dnsVersion.startsWith("4.6")))
				{
					m_decrypt46 = new Passcache46( env, null );
				}

				id = url.substring(7, idx) + "/.pc";
				File istream = new File( id );
				if ((istream == null) || (!istream.exists()) || (istream.length() != RANDOM_SEED_SIZE))
				{
					id = url.substring(7, idx) + "/.pcupg";
					istream = new File(id);
					isupgrade = true;
				}

				if ((istream != null) && (istream.exists()) && (istream.length() == RANDOM_SEED_SIZE))
				{
					try
					{
						FileInputStream in = new FileInputStream(id);
						m_id = new byte[RANDOM_SEED_SIZE];
						int rv = in.read(m_id);
						in.close();
						if (rv == m_id.length)
						{
							m_doAES = true;
						}
					}
					catch (FileNotFoundException x)
					{
						m_doAES = false;
					}
					catch (IOException x)
					{
						m_doAES = false;
					}
					catch (Exception x)
					{
						m_doAES = false;
					}
				}
			}

			cryptKey = (String)(env.get(CONFIG_KEYS_PROP));
			String key1 = (String)(env.get(CONFIG_KEY1_PROP));
			String key2 = (String)(env.get(CONFIG_KEY2_PROP));
			if ((key1 != null) && (key2 != null))
			{
				m_canRead = true;
				keyBytes = getKeys( key1, key2 );
			}
			else
			{
				m_canRead = false;
				String[] codedKey = Code.decode(cryptKey);
				keyBytes = getKeys(codedKey[0], codedKey[1]);
			}
			m_skey = generateServerKeys( keyBytes[0] );
			keyMaster = generateMasterKey( keyBytes[1], m_skey[1] );
			m_skey[2] = generateKey(keyMaster, 7);
			m_keyAES = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil.arrayExtend(PasscacheUtil.arrayExtend(PasscacheUtil.arrayCopy(m_id), keyBytes[1]), PasscacheUtil.unhexString(cryptKey)), keyBytes[0]));
			keyMaster = null;
		}
	}

	/**
	 * Generate the hash of the resource password for a Passcache Entry.
	 * <p>
	 * <td><i>salt</i></td>
	 * data that should be used to further personalise the hash
	 * <td><i>password</i></td>
	 * resource password
	 * <td><i>returns</i></td>
	 * the encrypted hash, or <b>NULL</b> on error
	 * 
	 */
	public byte[] generateResourcePwdHash(byte[] salt, byte[] password) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
	{
		byte[] pwordBytes;
		byte[] randomData;
		byte[] k2 = null;
		byte[] encrypted = null;
		SecretKeySpec key;

		Cipher cryptor = null;

		byte[] keyAES = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil
				.arrayCopy(m_keyAES), salt));

		try
		{
			key = new SecretKeySpec(keyAES, "AES");

			cryptor = getCachedCryptorAES();
			if (cryptor != null)
			{
				byte[] ivAES =
				{ 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
						0x0, 0x0, 0x0, 0x0 };
				IvParameterSpec ivspec = new IvParameterSpec(ivAES);
				cryptor.init(Cipher.ENCRYPT_MODE, key, ivspec);
			}
		}
		catch (Exception x)
		{
			// ignore
		}

		// pad it so it is <PASSWORD><ZERO><RANDOM DATA>
		pwordBytes = new byte[password.length + 1];
		System.arraycopy(password, 0, pwordBytes, 0, password.length);
		pwordBytes[password.length] = 0;
		randomData = new byte[24];
		m_random.nextBytes(randomData);

		int padSize = pwordBytes.length + 8;
		if ((padSize % 16) != 0)
		{
			padSize += (16 - padSize % 16);
		}
		k2 = PasscacheUtil.arrayExtend(pwordBytes, randomData, padSize);

		if (cryptor != null)
		{
			try
			{
				encrypted = cryptor.doFinal(k2);
			}
			catch (IllegalBlockSizeException x)
			{
				// no result
			}
			catch (BadPaddingException x)
			{
				// no result
			}
			finally
			{
				releaseCachedCryptorAES();
			}
		}
		return encrypted;
	}

	public byte[] extractResourcePwd(byte[] salt, byte[] input, int[] isVerified) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException, NamingException
	{
		if (m_decrypt46 != null)
			return m_decrypt46.extractResourcePwd(salt, input);

		byte[] inc = new byte[input.length];
		byte[] decrypted = null;
		System.arraycopy(input, 0, inc, 0, input.length);

		Cipher cryptor = null;

		byte[] keyAES = digestSHA256(PasscacheUtil.arrayExtend(PasscacheUtil
				.arrayCopy(m_keyAES), salt));
		try
		{
			SecretKeySpec key = new SecretKeySpec(keyAES, "AES");
			cryptor = getCachedCryptorAES();
			if (cryptor != null)
			{
				byte[] ivAES =
				{ 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
						0x0, 0x0, 0x0, 0x0 };
				IvParameterSpec ivspec = new IvParameterSpec(ivAES);
				cryptor.init(Cipher.DECRYPT_MODE, key, ivspec);
			}
		}
		catch (Exception x)
		{
			// ignore
		}

		if (cryptor != null)
		{
			if (isVerified != null)
				isVerified[0] = 1;
			try
			{
				decrypted = cryptor.doFinal(inc);
			}
			catch (IllegalBlockSizeException x)
			{
				// no result
			}
			catch (BadPaddingException x)
			{
				// no result
			}
			finally
			{
				releaseCachedCryptorAES();
			}
		}

		// the password ends at the first zero byte
		if (decrypted != null)
		{
			int zeroIdx;
			for (zeroIdx = 0; zeroIdx < decrypted.length; zeroIdx++)
			{
				if (decrypted[zeroIdx] == (byte) 0x0)
				{
					decrypted = PasscacheUtil.arrayTruncate(decrypted, zeroIdx);
					break;
				}
			}
		}

		return decrypted;
	}

	public byte[] extractResourcePwd(byte[] salt, byte[] input) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException, NamingException
	{
		return extractResourcePwd(salt, input, null);
	}

	/**
	 * Compute the SHA hash digest of data
	 */
	private byte[] digestSHA(byte[] data, boolean useSHA256)
	{
		String algorithm;
		if (useSHA256)
		{
			algorithm = "SHA-256";
		}
		else
		{
			algorithm = "SHA-1";
		}

		byte[] digest = null;
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance(algorithm);
			md.reset();
			digest = md.digest(data);
		}
		catch (NoSuchAlgorithmException x)
		{
		}
		return digest;
	}

	/**
	 * Compute SHA 256 digest of data
	 */
	private byte[] digestSHA256(byte[] data)
	{
		return( digestSHA(data, true) );
	}

	/**
	 * Compute SHA 1 digest of data
	 */
	private byte[] digestSHA1(byte[] data)
	{
		return( digestSHA(data, false) );
	}

	/**
	 * Extract every second byte from a block of data.
	 * 
	 * <td><i>data</i></td>
	 * data from which to extract items
	 * <td><i>odd</i></td>
	 * <b>true </b>starts from the second byte (index 1), <b>false </b>from the
	 * first byte (index 0)
	 */
	private byte[] extractOddsEvens(byte[] data, boolean odd)
	{
		byte[] rval = new byte[data.length];
		int j = 0;

		for (int i = (odd ? 1 : 0); i < data.length; j++, i += 2)
		{
			rval[j] = data[i];
		}

		return PasscacheUtil.arrayTruncate(rval, j);
	}

	/**
	 * Generate key of a size (used internally, or for special keys).
	 * <p>
	 * <td><i>material</i></td>
	 * raw key data
	 * <td><i>size</i></td>
	 * number of bytes to include in the generated key
	 * <td><i>returns</i></td>
	 * key copied into a byte array
	 * 
	 */
	private byte[] generateKey(byte[] material, int size) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException
	{
		byte[] digest = digestSHA1(material);
		byte[] odds = extractOddsEvens(digest, false);

		return PasscacheUtil.arrayTruncate(odds, size);
	}

	/**
	 * Generate server keys from the raw key. The returned array has three
	 * elements; the first two are generated from the raw key, the third is left
	 * empty for the caller to fill in.
	 * 
	 * <td><i>rawKey</i></td>
	 * raw key material
	 * <td><i>returns</i></td>
	 * the generated keys
	 * 
	 */
	private byte[][] generateServerKeys(byte[] rawKey) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException
	{
		byte[][] serverKeys = new byte[3][];
		byte[] keyBytes1 = PasscacheUtil.arrayTruncate(rawKey, rawKey.length / 2);
		byte[] genKey = generateKey(keyBytes1, 7);

		serverKeys[0] = new byte[genKey.length];
		System.arraycopy(genKey, 0, serverKeys[0], 0, genKey.length);

		byte[] keyBytes2 = new byte[rawKey.length - rawKey.length / 2];
		System.arraycopy(rawKey, (rawKey.length / 2), keyBytes2, 0, rawKey.length - (rawKey.length / 2));
		genKey = generateKey(keyBytes2, 8);
		serverKeys[1] = new byte[genKey.length];
		System.arraycopy(genKey, 0, serverKeys[1], 0, genKey.length);
		return serverKeys;
	}

	/**
	 * Takes seed data and generates a "one way" encryption key: the seed is
	 * hashed in zero-padded blocks of 7 bytes and the concatenated hashes are
	 * digested again.
	 * <p>
	 * 
	 * <td><i>seed</i></td>
	 * raw seed data
	 * <td><i>salt</i></td>
	 * not used
	 * <td><i>returns</i></td>
	 * the generated key
	 * 
	 */
	private byte[] oneWayEncryption(byte[] seed, byte[] salt) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
	{
		byte[] remaining = PasscacheUtil.arrayCopy(seed);
		byte[] digest = null;

		while (remaining.length > 0)
		{
			if (remaining.length < 7)
			{
				remaining = PasscacheUtil.arrayExtend(remaining,
						new byte[] { 0, 0, 0, 0, 0, 0, 0 }, 7);
			}

			digest = PasscacheUtil.arrayExtend(digest, digestSHA256(remaining));
			remaining = PasscacheUtil.arrayTruncateHead(remaining, 7);
		}

		return digestSHA1(digest);
	}

	/**
	 * Generate master key. This is called to generate the Master Key.
	 * <p>
	 * <td><i>configKey</i></td>
	 * raw key material
	 * <td><i>salt</i></td>
	 * passed on to the key generation
	 * <td><i>returns</i></td>
	 * the master key
	 * 
	 */
	private byte[] generateMasterKey(byte[] configKey, byte[] salt) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, KeyException
	{
		byte[] masterKey = oneWayEncryption(configKey, salt);
		return masterKey;
	}

	/**
	 * Obtain keys (from instance parameters).
	 * <p>
	 * <td><i>configKey1 </i></td>
	 * first raw key material to use
	 * <td><i>configKey2</i></td>
	 * second raw key material to use
	 * <td><i>throws</i></td>
	 * SecurityException if either key is missing
	 * <td><i>returns</i></td>
	 * both keys as bytes
	 * 
	 */
	private byte[][] getKeys(String configKey1, String configKey2)
			throws SecurityException
	{
		byte[][] keys = new byte[2][];

		if (configKey1 == null || configKey2 == null)
		{
			throw new SecurityException("no encryption keys supplied");
		}
		keys[0] = PasscacheUtil.unhexString(configKey1);
		keys[1] = PasscacheUtil.unhexString(configKey2);

		return keys;
	}

	private Cipher getCachedCryptorAES() throws NoSuchProviderException,
			NoSuchAlgorithmException
	{
		try
		{
			sm_cryptorAESLock.acquire();
			if (sm_cryptorAES == null)
			{
				sm_cryptorAES = Cipher.getInstance("AES/CBC/NoPadding");
			}
			return sm_cryptorAES;
		}
		catch (NoSuchPaddingException x)
		{
			return null;
		}
		catch (InterruptedException x)
		{
			return null;
		}
	}

	private void releaseCachedCryptorAES()
	{
		sm_cryptorAESLock.release();
	}

	/**
	 * Random seed size (used for the security context). Expected to be 32.
	 */
	public static final int RANDOM_SEED_SIZE = 32;

	/**
	 * Name of config property giving encryption key.
	 */
	public static final String CONFIG_KEYS_PROP = "lorranix.config.passcache.cryptkey";

	/**
	 * Name of first config property giving encryption key.
	 */
	public static final String CONFIG_KEY1_PROP = "java.naming.passcache.configkey1";

	/**
	 * Name of second config property giving encryption key.
	 */
	public static final String CONFIG_KEY2_PROP = "java.naming.passcache.configkey2";

	public static final String UPGRADE_VERSION = "UpgradeVersion";

	public static final String PROVIDER_URL = "java.naming.file.provider.url";

	private byte[][] m_skey;

	private boolean m_canRead;

	private boolean m_doAES;

	private byte[] m_keyAES;

	private byte[] m_id;

	SecureRandom m_random = PasscacheRandom.getInstance()
			.getSecureRandomInstance();

	private static Cipher sm_cryptorAES = null;

	/**
	 * Lock to be taken out before using sm_cryptorAES
	 */
	private static final Semaphore sm_cryptorAESLock = new Semaphore(1, true);

	private Passcache46 m_decrypt46;

	private static final int BMP_CODEPOINT_LIMIT = 65534;
	
	public static String getSalt(int saltLength)
	{
		StringBuilder salt = new StringBuilder();
		for (int count = 0; count < saltLength; count += 1)
		{
			int codePoint;
			do
			{
				codePoint = PasscacheRandom.getInstance().getSecureRandomInstance().nextInt(BMP_CODEPOINT_LIMIT);
			}
			while (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE);
			salt.appendCodePoint(codePoint);
		}

		return salt.toString();
	}

}
