/*
 * Tests one certificate: it checks whether the stored signature verifies the stored data under the
 * certificate's public key with the named algorithm. SignedDataVerifier applies it to each trusted
 * certificate until one matches.
 */
package com.jalnotor.tta.server.signing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.function.Predicate;

public class SignedByCert implements Predicate<Certificate> {
	private final byte[] data;
	private final byte[] signature;
	private final String signatureAlgorithm;

	public SignedByCert(byte[] data, byte[] signature, String signatureAlgorithm) {
		this.data = data;
		this.signature = signature;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	@Override
	public boolean test(Certificate cert) {
		try {
			// A fresh Signature is built for each certificate because a Signature object carries
			// state between update and verify.
			Signature verifier = getVerifierSignature(cert);
			verifier.update(data);
			return verifier.verify(signature);
		}
		catch (SignatureException e) {
			// Setup failures and signature errors both count as no match, so an unusable
			// certificate is skipped instead of aborting the search.
			return false;
		}
	}

	private Signature getVerifierSignature(Certificate cert) throws SignatureException {
		try {
			Signature verifier = Signature.getInstance(signatureAlgorithm);
			verifier.initVerify(cert);
			return verifier;
		}
		catch (InvalidKeyException | NoSuchAlgorithmException e) {
			// An unknown algorithm name or an unusable key is rewrapped so that test has only one
			// exception type to treat as false.
			throw new SignatureException("Failed to initialize verifier Signature", e);
		}
	}
}
