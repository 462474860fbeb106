/*
 * Writes one user's token cache entry, with the token encoded under the stored key. It then runs
 * TokencacheRefresh with a configured key while the configuration's directory cannot be reached,
 * and reads the entry back. The test passes only if the token still decodes with the original
 * crypto to the text it was made from.
 */
package com.jalnotor.tta.common.jndi.provider.tokencache;

import static org.junit.Assert.assertEquals;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.server.config.ServerPolicy;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

/** A token cache key change converts the cached tokens. */
public class TokencacheRefreshTest {

    private static TvPacket bytes(String s) {
        return new TvPacket(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A new key that the configuration cannot store leaves the tokens readable with the stored key. */
    @Test
    public void unstoredNewKeyLeavesTheTokensOnTheStoredKey() throws Exception {
        File install = Files.createTempDirectory("tokencache-install").toFile();
        File users = new File(install, "var/password/tokencache");
        users.mkdirs();
        // The install's id file, as setup makes it.
        Files.write(new File(install, "var/password/.tc").toPath(), new byte[32]);
        String key = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        Hashtable env = new Hashtable();
        env.put("java.naming.file.provider.url", "file://" + install + "/var/password/");
        // The crypto reads the first two elements of Code.decode(key) as its two config keys and
        // the whole string as the passcache cryptkey.
        env.put("java.naming.tokencache.configkey1", Code.decode(key)[0]);
        env.put("java.naming.tokencache.configkey2", Code.decode(key)[1]);
        env.put("lorranix.config.passcache.cryptkey", key);
        TokencacheCrypto crypto = new TokencacheCrypto(env, null);
        byte[] user = "alice".getBytes(StandardCharsets.UTF_8);
        TokencacheValues v = new TokencacheValues();
        v.username(new TvPacket(user));
        v.username_length(user.length);
        v.profile(bytes("profile"));
        v.profile_length(7);
        v.flag_other_info((byte) 0);
        // The token is encoded over the username bytes, so its length field comes from the encoded
        // packet, not from the 8 plain characters.
        v.token(new TvPacket(crypto.generateUsernamePwdHash(user, "AT:token".getBytes(StandardCharsets.UTF_8))));
        v.token_length(v.token().howBig());
        v.creationtime(bytes("0"));
        v.creationtime_length(1);
        byte[] data = v.getData();
        TvPacket length = new TvPacket();
        length.alloc(4);
        // The cache file holds this 4-byte little-endian length ahead of the packed entry.
        length.byteSetintel32(data.length);
        File file = new File(users, "alice");
        Files.write(file.toPath(), length.getData());
        Files.write(file.toPath(), data, StandardOpenOption.APPEND);

        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("lorranix.config.tokencache.cryptkey", key);
        // The configuration's directory cannot be reached.
        settings.put("java.naming.factory.initial", "no.such.ContextFactory");
        // Initialises the policy with the tokencache key setting and a context factory class name
        // that does not exist.
        ServerPolicy.initialise(BootstrapValues.instance(new String[] {"INSTALLDIR=" + install}),
                new BaseServerConfig(settings) { }, "user", null);
        // Runs against that policy; the check below needs the file to stay readable under the
        // stored key.
        new TokencacheRefresh().refresh();

        byte[] back = Files.readAllBytes(file.toPath());
        // The first 4 bytes are the length prefix and are skipped before parsing.
        TokencacheValues tv = new TokencacheValues(new TvPacket(Arrays.copyOfRange(back, 4, back.length)));
        assertEquals("AT:token", new String(crypto.extractUsernamePwd(user, tv.token().getData()), StandardCharsets.UTF_8));
    }
}
