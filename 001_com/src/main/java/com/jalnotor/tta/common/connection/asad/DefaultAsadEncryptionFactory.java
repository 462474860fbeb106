package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.spec.SecretKeySpec;

/**
 * Makes a DefaultAsadEncryption for a connection that negotiated encryption, keyed with the shared
 * key found under KEY_PROPERTY in the client's environment or the server's properties (a Key, such
 * as a SKID key, or its text). A connection that did not negotiate encryption gets the keyless
 * DefaultAsadEncryption.ENCRYPTION.
 */
public class DefaultAsadEncryptionFactory implements IAsadEncryptionFactory {
	/** Environment or configuration entry holding the shared key. */
	public static final String KEY_PROPERTY = "java.naming.asad.encrypt.key";

	/** Negotiate feature in which the server names its encryption type. */
	static final String ENCRYPTION_TYPE_FEATURE = "Asad Encryption Type";

	public IAsadEncryption getClientEncryption(IAsadNegotiateContext context, Hashtable env)
		throws GeneralSecurityException {
		if (!context.isEncrypted()) return DefaultAsadEncryption.ENCRYPTION;
		// The server names the type it encrypts with; a client cannot talk another one.
		String offered = featureValue(context.getResponseFeaturelist(), ENCRYPTION_TYPE_FEATURE);
		if (offered != null && !offered.equals(DefaultAsadEncryption.ENCRYPTION.getName())) {
			throw new GeneralSecurityException("Server offers ASAD encryption type " + offered);
		}
		return new DefaultAsadEncryption(sharedKey(env));
	}

	public IAsadEncryption getServerEncryption(IAsadNegotiateContext context, Hashtable properties)
		throws GeneralSecurityException {
		if (!context.isEncrypted()) return DefaultAsadEncryption.ENCRYPTION;
		return new DefaultAsadEncryption(sharedKey(properties));
	}

	private static Key sharedKey(Hashtable table) throws GeneralSecurityException {
		Object value = (table == null) ? null : table.get(KEY_PROPERTY);
		if (value instanceof Key) return (Key) value;
		if (value instanceof String && ((String) value).length() > 0) {
			return new SecretKeySpec(((String) value).getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		}
		throw new GeneralSecurityException("No shared key in " + KEY_PROPERTY + " for ASAD encryption");
	}

	private static String featureValue(AsadFeatureList list, String name) {
		if (list == null) return null;
		for (Enumeration e = list.items().enumerator(); e.hasMoreElements();) {
			AsadFeature feature = (AsadFeature) e.nextElement();
			if (name.equalsIgnoreCase(feature.name().toUTF8String())) return feature.data().toUTF8String();
		}
		return null;
	}
}
