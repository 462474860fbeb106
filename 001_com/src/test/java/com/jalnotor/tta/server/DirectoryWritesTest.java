package com.jalnotor.tta.server;

import static org.junit.Assert.assertNotNull;

import com.jalnotor.jndi.provider.properties.RefPropertyFileContextFactory;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.data.JNDIDataProvider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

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
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RefPropertyFileContextFactory.class.getName());
        env.put("java.naming.properties.provider.url", "file://" + folder.getRoot().getAbsolutePath());
        BasicServerPolicy.initialise(null, null, null, new InitialDirContext(env));
        BasicAttributes entry = new BasicAttributes("objectclass", "properties", true);
        entry.put("cn", "alice");
        JNDIDataProvider provider = new JNDIDataProvider("");
        provider.set("alice", entry);
        assertNotNull(provider.get("alice"));
    }
}
