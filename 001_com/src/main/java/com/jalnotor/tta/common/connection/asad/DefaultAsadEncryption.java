package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.cid.genstruct.TvPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of message params. The AES key is an HMAC-SHA256 of a fixed label under the
 * connection's shared key (a SKID key), cut to 128 bits. Each encrypted param is a fresh random
 * 16-byte IV followed by the CBC ciphertext of the plain param.
 * <p>
 * ENCRYPTION has no key: it leaves messages not marked encrypted alone and refuses the others.
 * Its name is the encryption type the server offers in its negotiate features.
 * </p>
 */
public class DefaultAsadEncryption implements IAsadEncryption {
	/** The encryption of a connection that has no key. */
	public static final DefaultAsadEncryption ENCRYPTION = new DefaultAsadEncryption();

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_LABEL = "ASAD param encryption";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private DefaultAsadEncryption() {
		key = null;
	}

	/**
	 * @param sharedKey the key both ends of the connection hold
	 */
	public DefaultAsadEncryption(Key sharedKey) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(sharedKey);
		byte[] derived = mac.doFinal(KEY_LABEL.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(derived, 0, 16, "AES");
	}

	/** The encryption type, as offered in the negotiate features. */
	public String getName() {
		return TRANSFORMATION;
	}

	public void encrypt(XAsadMessage msg) throws IOException {
		if (msg.flag_encrypted() == 0) return;
		byte[] plain = msg.param().getData();
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		setParam(msg, out);
	}

	public void decrypt(XAsadMessage msg) throws IOException {
		if (msg.flag_encrypted() == 0) return;
		byte[] in = msg.param().getData();
		if (in.length < IV_LENGTH) throw new IOException("Encrypted ASAD param too short: " + in.length);
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		setParam(msg, crypt(Cipher.DECRYPT_MODE, iv, in, IV_LENGTH, in.length - IV_LENGTH));
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data, int offset, int length) throws IOException {
		if (key == null) throw new IOException("No key to encrypt ASAD messages on this connection");
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException e) {
			throw new IOException("ASAD param " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
		}
	}

	private static void setParam(XAsadMessage msg, byte[] data) {
		msg.param(new TvPacket(data));
		msg.param_length(data.length);
	}
}
