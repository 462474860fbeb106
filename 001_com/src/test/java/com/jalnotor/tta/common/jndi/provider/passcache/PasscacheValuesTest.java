/*
 * Packs PasscacheValues entries into bytes, checks bytes at fixed offsets, and parses them back to
 * compare the fields. It also checks that a cut record is refused and that the legacy record keeps
 * its other info through packing and migration. Two tests run the file model and the server's
 * passcache refresh against temporary install directories. Each cache file is written as a 4-byte
 * little-endian length followed by one packed entry. One more test checks the token cache model's
 * remove.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheFileModel;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.JServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import javax.naming.NamingException;
import org.junit.Test;

/**
 * A passcache entry packs into the little-endian record with its flag bits and reads back.
 */
public class PasscacheValuesTest {

    /**
     * Wraps the UTF-8 bytes of s; every string used here is one byte per character, so each length
     * field set beside it equals the string's length.
     */
    private static TvPacket bytes(String s) {
        return new TvPacket(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets every field; other info and its length are set only when otherInfo is true, matching
     * the flag, and the salt is an empty packet with length 0.
     */
    private static PasscacheValues entry(boolean otherInfo) {
        PasscacheValues v = new PasscacheValues();
        v.resource(bytes("host.example"));
        v.resource_length(12);
        v.flag_other_info((byte) (otherInfo ? 1 : 0));
        v.flag_IsDomainPW((byte) 1);
        v.user(bytes("alice"));
        v.user_length(5);
        v.passwd(bytes("secret!!"));
        v.passwd_length(8);
        v.passwdsalt(new TvPacket());
        v.passwdsalt_length(0);
        v.scope(2);
        v.type(3);
        v.timetolive(3600);
        if (otherInfo) {
            v.other_info(bytes("xy"));
            v.other_info_length(2);
        }
        return v;
    }

    @Test
    public void entryReadsBack() {
        byte[] data = entry(true).getData();
        // 12 + 12 + 8 + 5 + 4 + 8 + 4 + 0 + 12 + 4 + 2
        assertEquals(71, data.length);
        // magic and total size, little-endian
        assertEquals(0x32, data[0]);
        // Offset 4 holds the low byte of the little-endian size; 71 is below 128, so the signed
        // byte compares equal to it.
        assertEquals(71, data[4]);
        // both flags are the two low bits of the byte after the resource
        assertEquals(3, data[24]);

        PasscacheValues back = new PasscacheValues(new TvPacket(data));
        assertTrue(back.isValid());
        assertEquals("host.example", back.resource().toString());
        assertEquals(1, back.flag_other_info());
        assertEquals(1, back.flag_IsDomainPW());
        assertEquals("alice", back.user().toString());
        assertEquals("secret!!", back.passwd().toString());
        // The zero-length salt reads back as a packet of size 0.
        assertEquals(0, back.passwdsalt().howBig());
        assertEquals(3600, back.timetolive());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
        // Packing the parsed entry again yields the same 71 bytes, so parse and pack give back
        // this record unchanged.
        assertArrayEquals(data, back.getData());
    }

    @Test
    public void otherInfoIsLeftOutWhenItsFlagIsClear() {
        byte[] data = entry(false).getData();
        // 65 is 71 less the 4-byte other-info length field and its 2 data bytes, both left out
        // when the flag is clear.
        assertEquals(65, data.length);
        // The full entry has 3 here and this one 2, so other info is bit 0 (value 1) and
        // IsDomainPW is bit 1 (value 2).
        assertEquals(2, data[24]);
        assertTrue(new PasscacheValues(new TvPacket(data)).isValid());
    }

    @Test
    public void truncatedEntryIsInvalid() {
        byte[] data = entry(true).getData();
        byte[] cut = new byte[data.length - 1];
        System.arraycopy(data, 0, cut, 0, cut.length);
        // Dropping only the last of the 71 bytes must be enough for isValid to refuse the record.
        assertFalse(new PasscacheValues(new TvPacket(cut)).isValid());
    }

    /** The sibling token cache model reports a failed write on removing an unknown user. */
    @Test(expected = IOException.class)
    public void tokencacheRemoveOfUnknownUserReportsTheWriteFailure() throws IOException {
        // A regular temporary file stands where the cache's directory should be, so nothing can be
        // written beneath it.
        File notADir = File.createTempFile("tokencache", ".tmp");
        notADir.deleteOnExit();
        // The empty table does not hold this user; the test expects the failed write's IOException
        // to reach the caller.
        new TokencacheFileModel(new File(notADir, "tc"), new Hashtable(), null, null).remove("nobody");
    }

    /** A passcache file that could not be read is read again before a change, not written over. */
    @Test
    public void fileThatCouldNotBeReadIsNotWrittenOver() throws Exception {
        File dir = Files.createTempDirectory("passcache").toFile();
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("java.naming.asad.timeout", "10000");
        // The policy is initialised with this temporary directory as the install directory before
        // the file model is built.
        ServerPolicy.initialise(BootstrapValues.instance(new String[] {"INSTALLDIR=" + dir}),
                new BaseServerConfig(settings) { }, "user", null);
        File file = new File(dir, "alice");
        // A directory in the file's place cannot be read.
        file.mkdir();
        PasscacheFileModel model = new PasscacheFileModel(file, new Hashtable(), null, null);
        try {
            // Reading a directory as a cache file must throw IOException; the test fails if get
            // returns.
            model.get("host.example");
            fail("the read failure is reported");
        } catch (IOException expected) {
        }
        // The directory is replaced by a real cache file: a 4-byte little-endian length (65)
        // followed by the entry without other info.
        file.delete();
        byte[] data = entry(false).getData();
        TvPacket length = new TvPacket();
        length.alloc(4);
        length.byteSetintel32(data.length);
        Files.write(file.toPath(), length.getData());
        Files.write(file.toPath(), data, StandardOpenOption.APPEND);

        // Removing a resource the file does not hold follows the earlier failed read; the assert
        // needs the file to still hold its one entry afterwards.
        model.remove("other.example");
        assertEquals(1, PasscacheFileModel.loadValues(file).size());
    }

    /** A new key that the server cannot store leaves the cache readable with the stored key. */
    @Test
    public void unstoredNewKeyLeavesTheCacheOnTheStoredKey() throws Exception {
        File install = Files.createTempDirectory("passcache-install").toFile();
        File users = new File(install, "var/password/passcache");
        users.mkdirs();
        // The install's id file, as setup makes it.
        Files.write(new File(install, "var/password/.pc").toPath(), new byte[PasscacheCrypto.RANDOM_SEED_SIZE]);
        // The stored key is given whole as the cryptkey setting, and as the first two elements of
        // Code.decode(key) for the two config keys.
        String key = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        Hashtable env = new Hashtable();
        env.put("java.naming.file.provider.url", "file://" + install + "/var/password/");
        env.put("java.naming.passcache.configkey1", Code.decode(key)[0]);
        env.put("java.naming.passcache.configkey2", Code.decode(key)[1]);
        env.put("lorranix.config.passcache.cryptkey", key);
        PasscacheCrypto crypto = new PasscacheCrypto(env, null);
        PasscacheValues v = entry(false);
        byte[] resource = v.resource().getData();
        // User and password are encoded over the resource bytes, so the length fields come from
        // the encoded packets, not the plain 5 and 8.
        v.user(new TvPacket(crypto.generateResourcePwdHash(resource, bytes("alice").getData())));
        v.user_length(v.user().howBig());
        v.passwd(new TvPacket(crypto.generateResourcePwdHash(resource, bytes("secret!!").getData())));
        v.passwd_length(v.passwd().howBig());
        byte[] data = v.getData();
        TvPacket length = new TvPacket();
        length.alloc(4);
        length.byteSetintel32(data.length);
        Files.write(new File(users, "alice").toPath(), length.getData());
        Files.write(new File(users, "alice").toPath(), data, StandardOpenOption.APPEND);

        Hashtable<String, Object> settings = new Hashtable<>();
        // The TFN part of a config is never empty (a table of capacity 0 is refused).
        settings.put("java.naming.asad.timeout", "10000");
        settings.put("lorranix.config.passcache.upgrade.timeout", "10000");
        ServerPolicy.initialise(BootstrapValues.instance(new String[] {"INSTALLDIR=" + install}),
                new BaseServerConfig(settings) { }, "user", null);
        // The server's policy has the stored key, and its directory refuses the new one.
        IServerPolicy policy = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) -> {
                    // Any call for the TFN service root fails, getCryptKey answers the stored key,
                    // and every other method returns null.
                    if (method.getName().equals("getTFNLocalServiceRoot")) {
                        throw new NamingException("directory down");
                    }
                    return method.getName().equals("getCryptKey") ? key : null;
                });
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates a JServer without running a constructor, so every field but the
        // policy set below keeps its default value.
        Object server = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), JServer.class);
        Field serverPolicy = JServer.class.getDeclaredField("policy");
        serverPolicy.setAccessible(true);
        serverPolicy.set(server, policy);
        // The private refreshPasscache is invoked by reflection with the install path, the .pcupg
        // file under var/password and true.
        Method refresh = JServer.class.getDeclaredMethod("refreshPasscache", String.class, File.class, boolean.class);
        refresh.setAccessible(true);
        refresh.invoke(server, install.getPath(), new File(install, "var/password/.pcupg"), true);

        // The one entry read back must still decode with the original crypto to the plain
        // password.
        PasscacheValues back = PasscacheFileModel.loadValues(new File(users, "alice")).get(0);
        assertEquals("secret!!", new String(crypto.extractResourcePwd(resource, back.passwd().getData()), StandardCharsets.UTF_8));
    }

    private static PasscacheValuesLegacy legacy() {
        PasscacheValuesLegacy v = new PasscacheValuesLegacy();
        v.resource(bytes("host.example"));
        v.resource_length(12);
        v.flag_other_info((byte) 0);
        v.user(bytes("alice"));
        v.user_length(5);
        v.passwd(bytes("secret!!"));
        v.passwd_length(8);
        v.other_info(bytes("xy"));
        v.other_info_length(2);
        // Sizing runs while the flag is still 0; the flag is raised only afterwards.
        v.howBig();
        v.flag_other_info((byte) 1);
        return v;
    }

    @Test
    public void legacyOtherInfoSetAfterSizingIsWritten() {
        // Packs the legacy record and parses it back; other info must be present although its flag
        // was set after sizing.
        PasscacheValuesLegacy back = new PasscacheValuesLegacy(new TvPacket(legacy().getData()));
        assertTrue(back.isValid());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
    }

    @Test
    public void migratedLegacyEntryKeepsItsOtherInfo() {
        // The legacy bytes are migrated to the current layout, then packed and parsed again, and
        // must still carry the two other-info bytes.
        PasscacheValues v = PasscacheUtil.migrateLegacyEntry(legacy().getData());
        PasscacheValues back = new PasscacheValues(new TvPacket(v.getData()));
        assertTrue(back.isValid());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
    }
}
