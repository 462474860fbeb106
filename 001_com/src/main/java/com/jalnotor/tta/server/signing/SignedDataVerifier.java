package com.jalnotor.tta.server.signing;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Verifies that a signature for a set of data matches one of the trusted certificates.
 */
public class SignedDataVerifier {
	/**
	 * Copied from the list given, so later changes to that list have no effect here.
	 */
	private final Queue<Certificate> trustedCerts;
	private final String signatureAlgorithm;

	public SignedDataVerifier(List<Certificate> list, String signatureAlgorithm) {
		this.trustedCerts = new ConcurrentLinkedQueue<>(list);
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * True if any certificate verifies the signature; an empty set always gives false.
	 */
	public boolean verify(byte[] data, byte[] signature) {
		return trustedCerts.stream().anyMatch(new SignedByCert(data, signature, signatureAlgorithm));
	}
}
