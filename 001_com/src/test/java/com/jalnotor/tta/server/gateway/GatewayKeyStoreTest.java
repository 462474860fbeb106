/*
 * Tests loading and filling the gateway certificate keystore. loadKeyStore is called on a path
 * that names no file and on a file of plain text, to show that the two cases end differently. A
 * store is then built through its non-public constructor over a policy rooted in a temporary
 * install, and the same alias is added twice to see which certificate is kept.
 */
package com.jalnotor.tta.server.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.config.IServerPolicy;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collections;
import java.util.Enumeration;
import org.junit.Test;

/** The gateway keystore file. */
public class GatewayKeyStoreTest {

    /** A keystore file that cannot be loaded is reported, not taken as an empty keystore. */
    @Test
    public void damagedKeystoreIsReported() throws Exception {
        File dir = Files.createTempDirectory("gateway").toFile();
        // A path to a file that does not exist yields an empty keystore of size 0, in contrast to
        // the damaged file below.
        assertEquals(0, GatewayKeyStore.loadKeyStore(new File(dir, "gatewaycerts").getPath()).size());
        File file = new File(dir, "damaged");
        Files.write(file.toPath(), "not a keystore".getBytes(StandardCharsets.UTF_8));
        try {
            GatewayKeyStore.loadKeyStore(file.getPath());
            fail("a damaged keystore is reported");
        } catch (KeyStoreException expected) {
        }
    }

    /** Adding with replacement replaces a gateway of the same alias. */
    @Test
    public void replacingAddTakesAnExistingAlias() throws Exception {
        File install = Files.createTempDirectory("gateway-install").toFile();
        new File(install, "var/info").mkdirs();
        // Every policy method answers with the same bootstrap values, whose INSTALLDIR is the
        // temporary directory.
        IServerPolicy policy = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) ->
                        BootstrapValues.instance(new String[] {"INSTALLDIR=" + install}));
        Constructor<GatewayKeyStore> make = GatewayKeyStore.class.getDeclaredConstructor(IServerPolicy.class);
        make.setAccessible(true);
        GatewayKeyStore store = make.newInstance(policy);
        // The JDK's own cacerts supplies real certificates; it must hold at least two entries, or
        // nextElement throws.
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        Enumeration<String> aliases = cacerts.aliases();
        Certificate first = cacerts.getCertificate(aliases.nextElement());
        Certificate second = cacerts.getCertificate(aliases.nextElement());

        store.addCertsToKeyStore(Collections.singletonList(new SimpleImmutableEntry<>("gw", first)), false);
        // The first add used false and this one true under the same alias "gw", so the expected
        // list holds only the second certificate.
        store.addCertsToKeyStore(Collections.singletonList(new SimpleImmutableEntry<>("gw", second)), true);
        assertEquals(Collections.singletonList(second), store.getCertificatesList());
    }
}
