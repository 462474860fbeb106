/*
 * Binds an entry in an in-memory store, binds a Reference to that store under a name in a junction
 * namespace, then resolves composite names through the junction into the store. Both lookup and
 * getAttributes across the crossing must reach the entry. A name the store lacks must raise
 * NameNotFoundException.
 */
package com.jalnotor.jndi.provider.junction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnotor.jndi.factory.IdentifyObjectFactory;
import com.jalnotor.jndi.provider.store.StoreContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.Test;

/**
 * A composite name that starts in a junction namespace and goes on, through the Reference bound
 * at a junction, into a store namespace.
 */
public class JunctionCrossingTest {

    @Test
    public void compositeNameCrossesFromJunctionIntoStore() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, StoreContextFactory.class.getName());
        // Looking up the empty name gives the store's root context itself, which is turned into a
        // Reference below.
        DirContext store = (DirContext) new InitialDirContext(env).lookup("");
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("objectclass", "person");
        attrs.put("cn", "alice");
        store.bind("alice", null, attrs);

        Hashtable<String, Object> jenv = new Hashtable<String, Object>();
        jenv.put(Context.INITIAL_CONTEXT_FACTORY, JunctionContextFactory.class.getName());
        jenv.put("java.naming.junction.id", "crossing-test");
        DirContext junction = new InitialDirContext(jenv);
        junction.createSubcontext("org");
        // The Reference from IdentifyObjectFactory stands for the store context. Binding it at
        // org/people makes that name the point where resolution leaves the junction.
        junction.bind("org/people", new IdentifyObjectFactory().getReference(store));

        DirContext alice = (DirContext) junction.lookup("org/people/alice");
        assertEquals("alice", alice.getAttributes("").get("cn").get());
        // getAttributes on the full composite name must cross the junction too, not only lookup.
        assertEquals("alice", junction.getAttributes("org/people/alice").get("cn").get());

        try {
            // bob was never bound in the store, so the failure comes from the store side of the
            // crossing.
            junction.lookup("org/people/bob");
            fail("name missing in the store was found");
        } catch (NameNotFoundException expected) {
        }
    }
}
