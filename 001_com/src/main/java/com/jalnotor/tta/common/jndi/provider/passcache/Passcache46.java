package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.tta.common.genutils.Code;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads password cache entries in the format of the 4.6 releases, which knew no random seed file
 * (.pc) and used triple DES. PasscacheCrypto hands extractResourcePwd on to it while RefreshCache
 * converts such a cache (UpgradeVersion 4.6x); entries are read in this format, never written.
 * <p>
 * An entry is &lt;PASSWORD&gt;&lt;ZERO&gt;&lt;RANDOM DATA&gt; encrypted with DESede/CBC/NoPadding and a
 * zero IV. Its 24-byte key is the start of the SHA-256 digest of the first key part, the salt (the
 * resource name) and the second key part.
 */
public final class Passcache46
{
	private final byte[][] m_keys;

	/**
	 * The key parts come from the environment's configkey1 and configkey2, or else from its crypt
	 * key; a non-null <i>ctx</i> shares its key parts instead.
	 */
	public Passcache46(Hashtable env, Passcache46 ctx)
	{
		if (ctx != null)
		{
			m_keys = ctx.m_keys;
			return;
		}
		String key1 = (String) env.get(PasscacheCrypto.CONFIG_KEY1_PROP);
		String key2 = (String) env.get(PasscacheCrypto.CONFIG_KEY2_PROP);
		if ((key1 == null) || (key2 == null))
		{
			String[] codedKey = Code.decode((String) env.get(PasscacheCrypto.CONFIG_KEYS_PROP));
			key1 = codedKey[0];
			key2 = codedKey[1];
		}
		m_keys = new byte[][] { PasscacheUtil.unhexString(key1), PasscacheUtil.unhexString(key2) };
	}

	/**
	 * Returns the password, which ends at the first zero byte, or null when the entry cannot be
	 * decrypted.
	 */
	public byte[] extractResourcePwd(byte[] salt, byte[] input)
	{
		byte[] decrypted;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					PasscacheUtil.arrayExtend(PasscacheUtil.arrayExtend(m_keys[0], salt), m_keys[1]));
			Cipher cryptor = Cipher.getInstance("DESede/CBC/NoPadding");
			cryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PasscacheUtil.arrayTruncate(digest, 24), "DESede"),
					new IvParameterSpec(new byte[8]));
			decrypted = cryptor.doFinal(input);
		}
		catch (GeneralSecurityException x)
		{
			return null;
		}
		for (int zeroIdx = 0; zeroIdx < decrypted.length; zeroIdx++)
		{
			if (decrypted[zeroIdx] == (byte) 0x0)
			{
				return PasscacheUtil.arrayTruncate(decrypted, zeroIdx);
			}
		}
		return decrypted;
	}
}
