/*
 * Exercises ArrayAdminContext in two ways: finding the CA certificate in a peer's chain, and
 * resetting the array state against a proxy DirContext that records the calls made on it. The
 * reset test installs that proxy through BasicServerPolicy.initialise. It also overrides the
 * context's view of the current master, the secondaries and the host objects, so the calls
 * recorded depend only on the attributes passed to the reset.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.junit.Test;

/** The array admin context: the CA certificate of a peer's chain, and the array reset. */
public class ArrayAdminContextTest {

    /** A peer certificate (CN=peer) issued by CN=CA. */
    static final String PEER = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBVTCB/KADAgECAggCa4rAFTVE1DAKBggqhkjOPQQDAjANMQswCQYDVQQDEwJD\n"
            + "QTAgFw0yNjEyMTgxNjQzMjBaGA8yMTI2MTEyNDE2NDMyMFowDzENMAsGA1UEAxME\n"
            + "cGVlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCZDS24ly6UYLLWhg90Ojm+P\n"
            + "eOUc4jn8UbLhQUSb7rMQADdS4tCHa8G7dEw7L8UR1ebsJ31CHX4xZEp3ClJclvSj\n"
            + "QjBAMB0GA1UdDgQWBBQReppj7l7V/AviOtqWozYDP5qyfzAfBgNVHSMEGDAWgBSl\n"
            + "0xjPGBJkWEZvLNQqCxX/Q9SZUzAKBggqhkjOPQQDAgNIADBFAiEAqhGXcX+Fo6j/\n"
            + "CYEjxNGb6ksM5zfH8XzWyJBemWdVMDACIEV4WeB+mkkxGrpN5P644yKWsHWHARnR\n"
            + "c/GU1j2SRFbY\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void singlePeerCertificateWithoutItsCAGivesNoCA() throws Exception {
        X509Certificate peer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEER.getBytes(StandardCharsets.US_ASCII)));
        // The chain holds only the peer certificate, and its issuer is not in the chain, so there
        // is no CA certificate to return and the result is null.
        assertNull(new ArrayAdminContext(new Hashtable()).getCACertFromChain(new X509Certificate[] {peer}));
    }

    /** A reset to a lone primary, with no secondaries, rebinds the primary and updates the backup list. */
    @Test
    public void resetWithoutSecondariesUpdatesTheBackupList() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records each call except lookup and addToEnvironment as its method name plus first
        // argument. Lookup returns the proxy itself, so any name looked up resolves to the same
        // recorder, and getAttributes answers with an empty case-ignoring set.
        DirContext directory = (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DirContext.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("lookup") && !method.getName().equals("addToEnvironment")) {
                        calls.add(method.getName() + " " + args[0]);
                    }
                    return method.getName().equals("lookup") ? proxy
                            : method.getName().equals("getAttributes") ? new BasicAttributes(true) : null;
                });
        // Sets PEERHOST to me, the only host getHostObject below resolves, and passes the
        // recording proxy as the directory.
        BasicServerPolicy.initialise(BootstrapValues.instance(new String[] {"PEERHOST=me"}), null, null, directory);
        ArrayAdminContext context = new ArrayAdminContext(new Hashtable()) {
            // The current state is reported as an empty master name with no secondaries.
            protected String getCurrentMaster() {
                return "";
            }

            protected Vector<String> getCurrentSlaves() {
                return new Vector<String>();
            }

            protected SearchResult getHostObject(String hostname) throws NamingException {
                if (!hostname.equals("me")) {
                    throw new NameNotFoundException("Cannot find " + hostname);
                }
                return new SearchResult("me", null, new BasicAttributes(true));
            }
        };
        // The requested state names me as master and gives an empty secondary list.
        Attributes reset = new BasicAttributes("array-master", "me", true);
        reset.put("array-slaves", "");
        context.resetArrayState(reset);
        // Order matters here: rebind of me, then getAttributes on the empty name (nothing after
        // the space), then createSubcontext of _all.
        assertEquals(List.of("rebind me", "getAttributes ", "createSubcontext _all"), calls);
    }
}
