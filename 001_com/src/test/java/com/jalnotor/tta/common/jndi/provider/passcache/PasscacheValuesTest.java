package com.jalnotor.tta.common.jndi.provider.passcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheFileModel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import org.junit.Test;

/**
 * A passcache entry packs into the little-endian record with its flag bits and reads back.
 */
public class PasscacheValuesTest {

    private static TvPacket bytes(String s) {
        return new TvPacket(s.getBytes(StandardCharsets.UTF_8));
    }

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
        assertEquals(0, back.passwdsalt().howBig());
        assertEquals(3600, back.timetolive());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
        assertArrayEquals(data, back.getData());
    }

    @Test
    public void otherInfoIsLeftOutWhenItsFlagIsClear() {
        byte[] data = entry(false).getData();
        assertEquals(65, data.length);
        assertEquals(2, data[24]);
        assertTrue(new PasscacheValues(new TvPacket(data)).isValid());
    }

    @Test
    public void truncatedEntryIsInvalid() {
        byte[] data = entry(true).getData();
        byte[] cut = new byte[data.length - 1];
        System.arraycopy(data, 0, cut, 0, cut.length);
        assertFalse(new PasscacheValues(new TvPacket(cut)).isValid());
    }

    /** The sibling token cache model reports a failed write on removing an unknown user. */
    @Test(expected = IOException.class)
    public void tokencacheRemoveOfUnknownUserReportsTheWriteFailure() throws IOException {
        File notADir = File.createTempFile("tokencache", ".tmp");
        notADir.deleteOnExit();
        new TokencacheFileModel(new File(notADir, "tc"), new Hashtable(), null, null).remove("nobody");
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
        v.howBig();
        v.flag_other_info((byte) 1);
        return v;
    }

    @Test
    public void legacyOtherInfoSetAfterSizingIsWritten() {
        PasscacheValuesLegacy back = new PasscacheValuesLegacy(new TvPacket(legacy().getData()));
        assertTrue(back.isValid());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
    }

    @Test
    public void migratedLegacyEntryKeepsItsOtherInfo() {
        PasscacheValues v = PasscacheUtil.migrateLegacyEntry(legacy().getData());
        PasscacheValues back = new PasscacheValues(new TvPacket(v.getData()));
        assertTrue(back.isValid());
        assertArrayEquals("xy".getBytes(StandardCharsets.UTF_8), back.other_info().getData());
    }
}
