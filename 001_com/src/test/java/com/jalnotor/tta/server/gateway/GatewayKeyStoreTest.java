package com.jalnotor.tta.server.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStoreException;
import org.junit.Test;

/** The gateway keystore file. */
public class GatewayKeyStoreTest {

    /** A keystore file that cannot be loaded is reported, not taken as an empty keystore. */
    @Test
    public void damagedKeystoreIsReported() throws Exception {
        File dir = Files.createTempDirectory("gateway").toFile();
        assertEquals(0, GatewayKeyStore.loadKeyStore(new File(dir, "gatewaycerts").getPath()).size());
        File file = new File(dir, "damaged");
        Files.write(file.toPath(), "not a keystore".getBytes(StandardCharsets.UTF_8));
        try {
            GatewayKeyStore.loadKeyStore(file.getPath());
            fail("a damaged keystore is reported");
        } catch (KeyStoreException expected) {
        }
    }
}
