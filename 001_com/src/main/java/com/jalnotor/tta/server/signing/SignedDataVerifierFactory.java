/*
 * Builds a verifier over the gateway keystore's certificates with the given algorithm, failing
 * with SignedDataException when no algorithm is set, no certificates exist or the lookup throws.
 */
package com.jalnotor.tta.server.signing;

import com.jalnotor.tta.server.gateway.GatewayKeyStore;

import java.util.List;

public class SignedDataVerifierFactory {
	public static SignedDataVerifier createSignedDataVerifier(String signatureAlgorithm)
			throws SignedDataException {
		// Signature algorithm not configured
		if (signatureAlgorithm == null) {
			SigningLogPolicy.POLICY.signatureAlgorithmNotSet();
			throw new SignedDataException("Signature algorithm is not set.");
		}

		try {
			List certs = GatewayKeyStore.getGatewayKeyStore().getCertificatesList();
			if (certs != null && !certs.isEmpty()) {
				return new SignedDataVerifier(certs, signatureAlgorithm);
			}
		}
		catch (Exception e) {
			// Only the message of the underlying exception is kept; its type and stack are
			// dropped.
			throw new SignedDataException(e.getMessage());
		}

		// Reached when the list is null or empty.
		throw new SignedDataException("Unable to create a SignedDataVerifier");
	}
}
