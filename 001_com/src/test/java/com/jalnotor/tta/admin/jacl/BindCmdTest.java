/*
 * Checks BindCmd's failure path without any server: a context whose lookup always throws is put
 * into CCContextProvider's private static cache, and the bind command must raise a TclException
 * with the result contextproblem. The cache entry is removed in finally so it does not reach later
 * tests.
 */
package com.jalnotor.tta.admin.jacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnotor.tta.admin.common.CCContextProvider;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.junit.Test;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class BindCmdTest {

    /** A bind whose initial context cannot be resolved fails with the contextproblem error. */
    @Test
    public void anUnresolvableContextIsATclError() throws Exception {
        Field field = CCContextProvider.class.getDeclaredField("initialContextCache");
        field.setAccessible(true);
        Hashtable cache = (Hashtable) field.get(null);
        // The TFN root, whose lookup fails as an unreachable server's does.
        cache.put("com.jalnotor.tfncontext", new InitialDirContext(true) {
            public Object lookup(String name) throws NamingException {
                throw new CommunicationException("unreachable");
            }
        });
        Interp interp = new Interp();
        // Six words: "bind", four placeholders "x", then PEERHOST=localhost.
        TclObject[] argv = new TclObject[6];
        for (int i = 0; i < 5; i++) {
            argv[i] = TclString.newInstance(i == 0 ? "bind" : "x");
        }
        argv[5] = TclString.newInstance("PEERHOST=localhost");
        try {
            new BindCmd().cmdProc(interp, argv);
            fail("the bind passed without a context");
        } catch (TclException expected) {
            assertEquals("contextproblem", interp.getResult().toString());
        } finally {
            cache.remove("com.jalnotor.tfncontext");
            interp.dispose();
        }
    }
}
