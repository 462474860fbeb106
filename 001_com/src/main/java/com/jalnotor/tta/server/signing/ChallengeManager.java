package com.jalnotor.tta.server.signing;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Generates a challenge - random string of bytes, returns the bytes as a Base64
 * String publicising the challenge and the uid the challenge was issued for.
 * Provides a means for that uid to prove it is the requester using the
 * supplied challenge.
 */
public class ChallengeManager {
	/**
	 * Number of random bytes; 128 bytes encode to 172 URL-safe Base64 characters, with padding.
	 */
	public static final int LENGTH = 128;
	public static final int POOL_SIZE = 5;
	private static final ConcurrentHashMap<String, SignedDataChallenge> challenges = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService cleanerService =
			Executors.newScheduledThreadPool(POOL_SIZE);

	public static String generateChallenge(String uid, Integer lifetimeSecs) throws SignedDataException {
		// Reject a missing uid or a non-positive lifetime
		if (uid != null && uid.length() != 0 && lifetimeSecs != null && lifetimeSecs > 0 ) {
			SecureRandom rnd = new SecureRandom();
			byte[] challengeBytes = new byte[LENGTH];
			rnd.nextBytes(challengeBytes);
			// URL-safe Base64 so the challenge can be passed in requests
			String challenge = Base64.getUrlEncoder().encodeToString(challengeBytes);
			// lifetimeSecs * 1000 is int arithmetic, so lifetimes over about 2147483 seconds
			// overflow before widening.
			long expiryTime = now() + (lifetimeSecs * 1000);

			SignedDataChallenge signedDataChallenge = new SignedDataChallenge(uid, expiryTime);
			challenges.put(challenge, signedDataChallenge);

			// Schedule a task to remove the challenge once expired
			cleanerService.schedule(() -> challenges.remove(challenge), lifetimeSecs, TimeUnit.SECONDS);

			return challenge;
		}
		throw new SignedDataException("Unable to create challenge");
	}

	/**
	 * One-shot check: the challenge must exist, not be expired, and have been issued to this uid.
	 */
	public static boolean verifyChallengeResponse(String challengeResponse, String uid) {
		if (challengeResponse != null && uid != null) {
			SignedDataChallenge signedDataChallenge = challenges.get(challengeResponse);
			if (signedDataChallenge != null) {
				if ((now() < signedDataChallenge.getExpiryTime()) && uid.equals(signedDataChallenge.getUid())) {
					// Remove the challenge from the Map so it cannot be used again.
					if (challenges.remove(challengeResponse, signedDataChallenge)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Current time in milliseconds.
	 */
	private static long now() {
		return System.currentTimeMillis();
	}
}
