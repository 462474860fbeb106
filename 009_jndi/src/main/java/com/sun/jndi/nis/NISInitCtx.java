package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.yp.domainname;
import com.sun.jndi.internal.onc.yp.service2;
import com.sun.jndi.toolkit.ctx.Continuation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.DirectoryManager;

/**
  * The NIS naming context for the initial (root) context.
  */

final
public class NISInitCtx extends NISBaseCtx{

    /**
     * Maps the names "system", "user" and "host" to their objects; it is filled by init() and read
     * by lookup and both list enumerations.
     */
    private Hashtable initTab = new Hashtable(11);
    static String nisRootName = "system";

    String domain;
    String server;

    /**
     * Create an NISInitCtx for connecting to the NIS server on the
     * specified domain.
     *
     * This constructor does not check to see that this domain name and server
     * name is correct.
     *
     * @param domain NIS domain name
     * @param server NIS server name
     * @param environment properties (can be null)
     */
    public NISInitCtx(String domain,
                      String server,
                      Hashtable environment) {

        // The base constructor runs before init(), and init() then replaces super.environment with
        // its own copy that carries the provider URL.
        super(environment);

        try {
            // verify is false here, so no RPC is made; a bad domain or server shows up only when a
            // bound context is first used.
            init(domain, server, environment, false);
        } catch (NamingException e) {
            // ignore this, since we're not checking server
        }
    }

    /**
     * Create an NISInitCtx using the URL specified as a property.
     * Use the "nis" or "yp" scheme for the URL, like this:
     *   nis://host/domain
     * or if no host specified, like this:
     *   nis:///domain
     * If a host is supplied, then look for the server on that host;
     * if not, or if forceBroadcast == true, then find the server
     * by broadcast.
     *
     *@param url URL to be used for selecting domain and server
     *@param environment properties (can be null)
     *@param forceBroadcast true: force a broadcast for server name
     *@param verify false: don't verify server (avoids ping RPC)
     */
    public NISInitCtx(String url,
                      Hashtable environment,
                      boolean forceBroadcast,
                      boolean verify)
        throws NamingException {

        super(environment);
        // Errors from parsing the URL, broadcasting or verifying propagate, so a context is never
        // built from an unusable URL.
        createUsingURL(url, environment, forceBroadcast, verify);
    }

    /**
     * Create an NISInitCtx using the URL specified as a property.
     * Use the "nis" or "yp" scheme for the URL, like this:
     *   nis://host/domain
     * or if no host specified, like this:
     *   nis:///domain
     * When a domain is supplied, look for server by broadcast.
     * When a host is also specified, use it for the server name.
     *
     * @param environment properties (can be null)
     */
    public NISInitCtx(Hashtable environment) throws NamingException {

        this(environment, /*verify*/false);
    }

    /**
     * Create an NISInitCtx using the URL specified as a property.
     * Use the "nis" or "yp" scheme for the URL, like this:
     *   nis://host/domain
     * or if no host specified, like this:
     *   nis:///domain
     * When a domain is supplied, look for server by broadcast.
     * When a host is also specified, use it for the server name.
     *
     * @param environment properties (can be null)
     * @param verify false: don't verify server (avoids ping RPC)
     */
    public NISInitCtx(Hashtable environment, boolean verify)
        throws NamingException {

        super(environment);
        // A null environment is treated like a missing PROVIDER_URL and rejected with
        // ConfigurationException.
        String url = environment != null ?
            (String) environment.get(Context.PROVIDER_URL) : null;

        if (url == null) {
            throw new ConfigurationException(
                "NIS requires specification of a NIS domain name");
        }
        // forceBroadcast is false, so a host named in the URL is used directly and broadcast is
        // only tried when the URL names no host.
        createUsingURL(url, environment, false, verify);
    }

    /**
     * Resolve name against the table of initial contexts.
     * @param name Name to resolve (or just "")
     * @param cont Continuation (call back) context for continued operation
     */
     protected Object c_lookup(Name name, Continuation cont)
        throws NamingException {

        // An empty name resolves to this root context itself.
        if (name.isEmpty()) {
            cont.setSuccess();
            return this;
        }

        // The whole name is used as one key, so a composite such as "user/x" is not found here;
        // only exact names like "system", "user" and "host" match.
        String nisname = name.toString();
        Object obj = initTab.get(nisname);
        if (obj != null) {
            cont.setSuccess();
            try {
                // Object factories may replace the stored object; on failure the continuation is
                // filled in so the caller sees where resolution stopped.
                return DirectoryManager.getObjectInstance(obj, name, this,
                    environment, null);
            } catch (NamingException e) { // just pass thru e
                throw cont.fillInException(e);
            } catch (Exception e) {
                // Non-naming exceptions from a factory are wrapped, keeping the original as root
                // cause.
                NamingException ee = new NamingException(
            "problem generating object using object factory");
                ee.setRootCause(e);
                throw cont.fillInException(ee);
            }
        }
        else {
            // Marks this context as the point of failure before the not-found exception is filled
            // in.
            cont.setError(this, name);
            NamingException e = new NameNotFoundException();
            throw cont.fillInException(e);
        }
    }

    // Create an NISInitCtx instance for the specified URL.
    private void createUsingURL(String url,
                                Hashtable environment,
                                boolean forceBroadcast,
                                boolean verify)
        throws NamingException {

        // A null result means the URL could not be parsed at all, which is different from a URL
        // that parses but has no domain.
        NISDomainServerPair pair = NISDomainServerPair.parseURL(url);
        if (pair == null) {
            throw new ConfigurationException("Invalid NIS URL: " + url);
        }
        if (pair.domain == null) {
            throw new ConfigurationException(
                "Unspecified NIS domain: " + url);
        }

        // Here verify is false, because we'll use the broadcast
        // to find a valid server, and so there's no need to verify again.
        // The other alternative, using the specified servername,
        // does need verification.
        if (pair.server == null || forceBroadcast) {

            // Need to do broadcast to verify domain and find server
            String svrname =
                NISDomainServerPair.broadcastForServer(pair.domain);

            // A server found by broadcast has already answered for the domain, so it is used
            // without a second verification.
            if (svrname != null) {

                init(pair.domain, svrname, environment, false);

                // Returning here skips the named server even when the URL gave one.
                return;
            }
            // If no response to broadcast and servername specified,
            // then try specified servername (using that is always
            // better than nothing)
        }
            // If servername specified, then it's ok to terminate here
            // (i.e. can't do better than that!)
        if (pair.server == null) {
            // Reached only when broadcast found nothing and the URL named no host.
            throw new ConfigurationException
                ("Unspecified NIS server: " + url);
        }

        // Here "verify" lets us skip checking to see if server is valid
        init(pair.domain, pair.server, environment, verify);
    }


    /**
     * Get a list of NISBindings within the NIS namespace
     * @param listBindings generate bound object for each binding
     * @return A list of Bindings
     */
    protected NamingEnumeration getBindingList(boolean listBindings)
        throws NamingException {

        return new NISBindingList(listBindings);
    }

    /**
     * Return my name
     * @return empty string
     */
     protected String getMyName() {
        return "";
     }

    /**
     * For the NIS namespace, get a list of the name/class mapping
     *
     * @return NamingEnumeration of name/class mapping
     */
    protected NamingEnumeration getNameClassList() throws NamingException{
        return new NISNCList();
    }


    public String getNameInNamespace() {
        // The root context has the empty name within the namespace.
        return "";
    }

    public void init(String domain,
                     String server,
                     Hashtable environment,
                     boolean verify)
        throws NamingException {

        // Ensure NIS domain and server are valid
        if (verify) {
            // Verification asks the server whether it serves the domain; a refusal and an I/O
            // failure both end in ServiceUnavailableException.
            domainname domreq = new domainname();
            domreq.data = domain;
            boolean exists = false;
            try {
                // Will generate PING RPC
                service2 rpchandle = new service2(server, false);
                try {
                    exists = rpchandle.YPPROC_DOMAIN(domreq);
                } finally {
                    // close() runs even if the RPC throws.
                    rpchandle.close();
                }
            } catch (IOException e) {} // drop this and throw ServiceUnavail..

            if (!exists) {
                throw new
                    ServiceUnavailableException(server + " for " + domain +
                                                " not responding");
            }
        }

        // Domain and server are stored only after verification succeeds, so a failed verify leaves
        // the earlier values in place.
        this.domain = domain;
        this.server = server;
        if (environment != null) {
            // The caller's table is cloned so that adding PROVIDER_URL below does not change it.
            super.environment = (Hashtable) environment.clone();
        } else {
            super.environment = new Hashtable(5, (float) 0.75);
        }
        super.environment.put(Context.PROVIDER_URL,
            "nis://" + server + "/" + domain);

        // All three entries share this context's environment table; calling init() again replaces
        // entries with the same keys.
        initTab.put(nisRootName,
            new NISMapList(domain, server, super.environment));

        initTab.put("user",
            NISCtxFactory.getNISCtxInstance(domain, server, "passwd",
                super.environment));

        initTab.put("host",
            NISCtxFactory.getNISCtxInstance(domain, server, "hosts",
                super.environment));

    }

    /*
     * enumeration for NISNCList
     */

    class NISNCList extends NISEnum {

        Enumeration list;

        NISNCList() {
            // The enumeration is taken over initTab's keys at construction; a later init() that
            // changes the table does not rebuild it.
            list = initTab.keys();
        }

        public void close () {
            list = null;
        }

        public boolean hasMore() throws NamingException {
            return list.hasMoreElements();
        }

        public Object next() throws NamingException {
            String name = (String)list.nextElement();
            Object obj = initTab.get(name);
            // A null class name is reported if a key was removed after the enumeration was
            // created.
            return (new NameClassPair(name,
                (obj == null) ? null : obj.getClass().getName()));
        }
    }


    class NISBindingList extends NISNCList {

        boolean callNamingManager;

        NISBindingList(boolean callNamingManager) {
            super();
            this.callNamingManager = callNamingManager;

        }

        public Object next() throws NamingException {
            String key = (String)list.nextElement();
            Object obj = initTab.get(key);
            if (callNamingManager) {
                try {
                    Name nm = new CompositeName();
                    nm.add(key);
                    // The entry's own key becomes a one-component composite name, relative to this
                    // root context, for the factory.
                    obj = DirectoryManager.getObjectInstance(obj, nm,
                        NISInitCtx.this, environment, null);
                } catch (NamingException e) { // just pass thru e
                    throw e;
                } catch (Exception e) {
                    NamingException ee = new NamingException(
                "problem generating object using object factory");
                    ee.setRootCause(e);
                    throw ee;
                }
            }
            return new Binding(key, obj);
        }
    }
}
