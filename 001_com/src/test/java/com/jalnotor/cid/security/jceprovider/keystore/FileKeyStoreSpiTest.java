/*
 * Stores two entries in an fks keystore: a raw key without a password and a secret key with a
 * password. It then writes the store to a byte stream and loads the bytes into a fresh keystore to
 * read both keys back.
 */
package com.jalnotor.cid.security.jceprovider.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.security.jceprovider.TtaProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The "fks" keystore of the Lorranix provider, written to text and loaded back.
 */
public class FileKeyStoreSpiTest
{
    /** A key set with a password is written encrypted and read back with that password. */
    @Test
    public void aKeySetWithAPasswordIsWrittenEncryptedAndReadBack() throws Exception
    {
        byte[] raw = "a secret peer key of 32 bytes...".getBytes(StandardCharsets.UTF_8);
        char[] password = "keystore password".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("fks", new TtaProvider());
        keyStore.load(null, null);
        keyStore.setKeyEntry("tta.server.peer", raw, null);
        keyStore.setKeyEntry("tta.server.peer.sub1", new SecretKeySpec(raw, "Skid"), password, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, null);
        String text = out.toString(StandardCharsets.UTF_8);
        // Counts how often the Base64 of the raw key appears in the written text. A split with
        // limit -1 gives one more piece than there are matches, so one match means only the
        // passwordless entry is in plain Base64 and the protected copy is not.
        assertEquals(text, 1, text.split(Base64.encode(raw), -1).length - 1);

        KeyStore loaded = KeyStore.getInstance("fks", new TtaProvider());
        // The store is loaded with a null password, yet the protected entry still opens later with
        // its own password at getKey.
        loaded.load(new ByteArrayInputStream(out.toByteArray()), null);
        assertArrayEquals(raw, loaded.getKey("tta.server.peer", null).getEncoded());
        assertArrayEquals(raw, loaded.getKey("tta.server.peer.sub1", password).getEncoded());
    }
}
