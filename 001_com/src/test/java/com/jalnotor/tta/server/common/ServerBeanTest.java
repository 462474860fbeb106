/*
 * Checks that ServerBean.Factory rebuilds a bean from a JNDI Reference: plain properties, the
 * version, and the objects that NamedBean properties name, looked up through the context it is
 * given. store wraps a map in a Context proxy that answers only lookup and getEnvironment. The
 * environment names FederationRoot as the federation factory, and FederationRoot returns a context
 * over whatever map was last passed to store, so ".../" names resolve in the same bindings.
 * Because store overwrites the shared static map, each test's read-back sees only its own
 * bindings.
 */
package com.jalnotor.tta.server.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.server.login.ens.SimplePasswordEquivalentAuthority;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import org.junit.Test;

/**
 * A configuration bean stored as a Reference reads back with its properties, its version and the
 * beans its NamedBean properties name.
 */
public class ServerBeanTest {

    /** A bean with nested beans, as the login and service beans have. */
    public static class Holder extends JServerComponentBean {
        /**
         * The default handler carries a name but no object; filters default to an empty array and
         * retries to 3, which the missing-bean test reads back unchanged.
         */
        private NamedBean handler = new NamedBean(null, ".../_beans/Default");
        private NamedBean[] filters = new NamedBean[0];
        private int retries = 3;

        public NamedBean getHandler() { return handler; }
        public void setHandler(NamedBean handler) { this.handler = handler; }
        public NamedBean[] getFilters() { return filters; }
        public void setFilters(NamedBean[] filters) { this.filters = filters; }
        public int getRetries() { return retries; }
        public void setRetries(int retries) { this.retries = retries; }
    }

    /**
     * Written by every store call and read by FederationRoot, so the factory and the outer context
     * share one set of bindings.
     */
    private static Map<String, Object> federationRoot;

    /** The federation's root, where ".../" names are looked up: here the same map. */
    public static class FederationRoot implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> env) {
            return store(federationRoot);
        }
    }

    /** A context that only looks names up in a map. */
    private static Context store(final Map<String, Object> bound) {
        federationRoot = bound;
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
            (proxy, method, args) -> {
                // A fresh table on each call; it points the federation factory property at
                // FederationRoot, the only route by which this proxy's bindings serve ".../"
                // names.
                if (method.getName().equals("getEnvironment")) {
                    Hashtable<String, Object> env = new Hashtable<>();
                    env.put("java.naming.federation.factory.initial", FederationRoot.class.getName());
                    return env;
                }
                // Any other Context method throws, so a read-back that needs more than lookup
                // fails loudly.
                if (!method.getName().equals("lookup")) throw new UnsupportedOperationException(method.getName());
                String name = args[0].toString();
                // An unbound name throws NameNotFoundException, the exception the missing-bean
                // test expects from getBean.
                if (!bound.containsKey(name)) throw new NameNotFoundException(name);
                return bound.get(name);
            });
    }

    private static Object readBack(Reference ref, String name, Context ctx) throws Exception {
        // The CompositeName is the bean's own name; "./" names in its properties resolve next to
        // it, and no environment is passed.
        return new ServerBean.Factory().getObjectInstance(ref, new CompositeName(name), ctx, null);
    }

    @Test
    public void propertiesAndNamedBeansReadBack() throws Exception {
        Holder h = new Holder();
        h.setName("holder");
        h.setRetries(7);
        // The Object given here is not what comes back: the assertSame below expects the object
        // bound under the resolved name.
        h.setHandler(new NamedBean(new Object(), "./handler.properties"));
        h.setFilters(new NamedBean[] { new NamedBean(null, ".../_beans/F1"), new NamedBean(null, "./f2.properties") });
        Reference ref = h.getReference();
        assertEquals("5.60.514", ref.get("version").getContent());

        Object handler = new Object(), f1 = new Object(), f2 = new Object();
        Map<String, Object> bound = new HashMap<>();
        // "./" names are siblings of the holder, which is stored under config/beans
        bound.put("config/beans/handler.properties", handler);
        bound.put(".../_beans/F1", f1);
        bound.put("config/beans/f2.properties", f2);

        Holder back = (Holder) readBack(ref, "config/beans/holder.properties", store(bound));
        assertEquals("holder", back.getName());
        assertEquals(7, back.getRetries());
        assertEquals("5.60.514", back.getVersion());
        assertEquals("./handler.properties", back.getHandler().getName());
        assertSame(handler, back.getHandler().getBean());
        assertSame(f1, back.getFilters()[0].getBean());
        assertSame(f2, back.getFilters()[1].getBean());
    }

    @Test
    public void missingNamedBeanFailsOnlyWhenFetched() throws Exception {
        Holder h = new Holder();
        h.setHandler(new NamedBean(null, "./gone.properties"));
        // Read back under a name with no parent and an empty map, so "./gone.properties" cannot
        // resolve; the read-back still succeeds and only getBean below throws.
        Holder back = (Holder) readBack(h.getReference(), "holder.properties", store(new HashMap<>()));
        assertEquals(3, back.getRetries());
        try {
            back.getHandler().getBean();
            fail("a bean that could not be looked up must report why");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void oldBeanKeepsItsVersionUntilUpgraded() throws Exception {
        Reference ref = new Reference(SimplePasswordEquivalentAuthority.class.getName(),
            ServerBean.Factory.class.getName(), null);
        // A hand-built Reference with an old version and two addresses of one type, which read
        // back as an array in the order they were added.
        ref.add(new StringRefAddr("version", "3.10.000"));
        ref.add(new StringRefAddr("requiredAttributes", "cn"));
        ref.add(new StringRefAddr("requiredAttributes", "uid"));
        SimplePasswordEquivalentAuthority old = (SimplePasswordEquivalentAuthority) readBack(ref, "a.properties", store(new HashMap<>()));
        assertEquals("3.10.000", old.getVersion());
        assertArrayEquals(new String[] { "cn", "uid" }, old.getRequiredAttributes());

        Reference noVersion = new Reference(SimplePasswordEquivalentAuthority.class.getName(),
            ServerBean.Factory.class.getName(), null);
        // With no version address and no context at all, the version reads back as an empty string
        // rather than the current one.
        ServerBean older = (ServerBean) readBack(noVersion, "a.properties", null);
        assertEquals("", older.getVersion());
    }

    @Test
    public void beansByTypeAreFoundThroughNestedBeans() throws Exception {
        Holder inner = new Holder();
        Runnable registered = () -> { };
        // One filter holds a bean, the other ("./gone") has no object and contributes nothing.
        inner.setFilters(new NamedBean[] { new NamedBean(registered, "./r.properties"), new NamedBean(null, "./gone") });
        Holder outer = new Holder();
        outer.setHandler(new NamedBean(inner, "./inner.properties"));
        // the inner bean names the outer one back, which must not loop
        inner.setHandler(new NamedBean(outer, "./outer.properties"));
        java.util.List<Object> found = java.util.Collections.list(outer.getBeansByType(Runnable.class));
        assertEquals(java.util.Arrays.asList(registered), found);
    }

    @Test
    public void propertyValuesByTypeIncludeArrayElements() throws NamingException {
        Holder h = new Holder();
        NamedBean a = new NamedBean(null, "a"), b = new NamedBean(null, "b");
        // The null element is skipped, so the 3 found are the default handler plus a and b.
        h.setFilters(new NamedBean[] { a, null, b });
        java.util.List<Object> found = java.util.Collections.list(h.getPropertyValuesByType(NamedBean.class));
        assertEquals(3, found.size());
        assertEquals(true, found.contains(h.getHandler()) && found.contains(a) && found.contains(b));
    }
}
