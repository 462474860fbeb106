/*
 * Checks what JNDIDataProvider and DeviceManager.modifyWebtopDrives write into the directory. The
 * first test runs the data provider on a properties-file context in a temporary folder. The other
 * two replace the server policy and the session directory with dynamic proxies: one proxy keeps
 * the modifications passed to modifyAttributes, and the other refuses them.
 */
package com.jalnotor.tta.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalnotor.jndi.provider.properties.RefPropertyFileContextFactory;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.data.JNDIDataProvider;
import com.jalnotor.tta.server.devices.DeviceManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.event.EventDirContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the server's parts write into the directory. */
public class DirectoryWritesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A data provider's set of a name not yet in the directory creates its entry. */
    @Test
    public void setCreatesAnEntryThatIsNotThereYet() throws Exception {
        // A properties-file context rooted in the temporary folder becomes BasicServerPolicy's
        // directory context; the other three arguments are null.
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RefPropertyFileContextFactory.class.getName());
        env.put("java.naming.properties.provider.url", "file://" + folder.getRoot().getAbsolutePath());
        BasicServerPolicy.initialise(null, null, null, new InitialDirContext(env));
        BasicAttributes entry = new BasicAttributes("objectclass", "properties", true);
        entry.put("cn", "alice");
        JNDIDataProvider provider = new JNDIDataProvider("");
        // alice is not in the fresh folder, so set must create the entry for get to find it.
        provider.set("alice", entry);
        assertNotNull(provider.get("alice"));
    }

    /** Device mappings of a client's devices event: each operation writes only the devices given for it. */
    @Test
    public void eachDeviceOperationCarriesOnlyItsOwnDevices() throws Exception {
        // A one-element array lets the proxy's lambda hand back the items while the variable stays
        // effectively final.
        ModificationItem[][] written = new ModificationItem[1][];
        DirContext session = (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> {
                    // Keeps the second argument of modifyAttributes; lookup answers the proxy
                    // itself, and every other call returns null.
                    if (method.getName().equals("modifyAttributes")) {
                        written[0] = (ModificationItem[]) args[1];
                    }
                    return method.getName().equals("lookup") ? proxy : null;
                });
        // getInitialTFNContext returns the session, and every other policy method returns the
        // composite name "session".
        IServerPolicy policy = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) ->
                method.getName().equals("getInitialTFNContext") ? session : new CompositeName("session"));
        // LinkedHashMap keeps the add mapping before the remove mapping, and each list holds one
        // device.
        Map<List<String>, Integer> mappings = new LinkedHashMap<List<String>, Integer>();
        mappings.put(Arrays.asList("C=1"), DirContext.ADD_ATTRIBUTE);
        mappings.put(Arrays.asList("D=1"), DirContext.REMOVE_ATTRIBUTE);
        DeviceManager.modifyWebtopDrives("localhost:1:alice", mappings, policy);
        // Two mappings give two items, and each item's attribute holds one value, so neither
        // operation carries the other's device.
        assertEquals(2, written[0].length);
        assertEquals(1, written[0][0].getAttribute().size());
        assertEquals(1, written[0][1].getAttribute().size());
    }

    /** A device mapping the session directory refuses is reported to the caller. */
    @Test(expected = NamingException.class)
    public void aRefusedDeviceMappingIsReported() throws Exception {
        // Refuses every modifyAttributes call, and any other method returns the proxy.
        DirContext session = (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("modifyAttributes")) {
                        throw new NamingException("refused");
                    }
                    return proxy;
                });
        IServerPolicy policy = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) ->
                method.getName().equals("getInitialTFNContext") ? session : new CompositeName("session"));
        // With a single add mapping, the refusal must come out of modifyWebtopDrives as a
        // NamingException.
        DeviceManager.modifyWebtopDrives("localhost:1:alice", Map.of(List.of("C=1"), DirContext.ADD_ATTRIBUTE), policy);
    }
}
