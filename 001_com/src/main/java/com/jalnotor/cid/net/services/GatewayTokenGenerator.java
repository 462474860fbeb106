package com.jalnotor.cid.net.services;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Makes the tokens that a client hands to the gateway in front of its connection cookie. A token
 * is the Base64 SHA-1 digest (28 characters) of a random value, the connection's address, its
 * mapping and the gateway's features; it is registered with GatewayTokenDigestCache against the
 * mapping (type and session id), where the gateway's queryToken call finds it.
 */
public final class GatewayTokenGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	private GatewayTokenGenerator() {
	}

	/**
	 * @param data the address of the connection, as "host:port:security"
	 * @param mapping the type and session id, from GatewayTokenDigestCache.generateMapping
	 * @param features the gateway's features, or null
	 * @return the token
	 */
	public static String generateToken(String data, String mapping, String features) {
		byte[] nonce = new byte[20];
		RANDOM.nextBytes(nonce);
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		sha.update(nonce);
		sha.update(data.getBytes(StandardCharsets.UTF_8));
		sha.update(mapping.getBytes(StandardCharsets.UTF_8));
		if (features != null) {
			sha.update(features.getBytes(StandardCharsets.UTF_8));
		}
		String token = Base64.encode(sha.digest());
		GatewayTokenDigestCache.getInstance().addToken(token, mapping);
		return token;
	}
}
