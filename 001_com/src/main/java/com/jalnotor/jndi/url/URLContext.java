/*
 * Every Context operation reduces to its String form, opens a fresh provider context for that URL
 * with context(url), and forwards the name part from name(url) to it. schemeEnd, authority and
 * name split the URL text. context clones the stored environment on each call, so provider
 * settings taken from one URL never reach the shared environment or later calls. Changes made
 * through addToEnvironment and removeFromEnvironment reach only contexts opened afterwards, and no
 * provider context is kept between calls.
 */
package com.jalnotor.jndi.url;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Context for URL names ("scheme:name" or "scheme://authority/name"): each call opens the
 * provider's initial context through the named context factory, with the URL's authority (if any)
 * as the provider URL ("file:///" for an empty one), and hands it the name part of the URL.
 */
public class URLContext implements Context {

    /**
     * Own copy of the environment: the two environment mutators change it in place, and
     * getEnvironment hands out a clone of it.
     */
    protected Hashtable environment;

    /**
     * Class name of an InitialContextFactory; context() loads and instantiates it through its
     * no-argument constructor on every call.
     */
    protected final String factoryName;

    public URLContext(Hashtable environment, String factoryName) {
        // Cloned so later changes to the caller's table do not alter this context; a null
        // environment becomes an empty table.
        this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        this.factoryName = factoryName;
    }

    private static int schemeEnd(String url) {
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        return (colon > 0 && (slash < 0 || colon < slash)) ? colon : -1;
    }

    /** The "//authority" part of the URL, or null. */
    private static String authority(String url) {
        int s = schemeEnd(url);
        if (s < 0 || !url.startsWith("//", s + 1)) {
            return null;
        }
        int end = url.indexOf('/', s + 3);
        return url.substring(s + 3, end < 0 ? url.length() : end);
    }

    /** The name part of the URL: after the scheme and authority, without leading slashes. */
    protected String name(String url) {
        int s = schemeEnd(url);
        String rest = url.substring(s + 1);
        if (rest.startsWith("//")) {
            int end = rest.indexOf('/', 2);
            rest = end < 0 ? "" : rest.substring(end);
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest;
    }

    /** The initial context of the provider that the URL names. */
    protected Context context(String url) throws NamingException {
        // Per-call copy, so the provider URL put below is seen only by the context opened for this
        // URL.
        Hashtable env = (Hashtable) environment.clone();
        String authority = authority(url);
        if (authority != null && authority.length() > 0) {
            // authority() is non-null only when schemeEnd found a colon, so this substring has a
            // valid end.
            String scheme = url.substring(0, schemeEnd(url));
            env.put(Context.PROVIDER_URL, scheme + "://" + authority);
            // the provider reads its own "java.naming.<scheme>.provider.url" first (BaseContext)
            env.put("java.naming." + scheme + ".provider.url", scheme + "://" + authority);
        } else if (authority != null) {
            // "scheme:///path" names a path from this host's root, which only the file-based
            // providers (file:, prop:) have; their provider URL is a file: URL.
            env.put(Context.PROVIDER_URL, "file:///");
            env.remove("java.naming." + url.substring(0, schemeEnd(url)) + ".provider.url");
            // the prop: provider reads its base from "java.naming.properties.provider.url"
            if (url.startsWith("prop:")) env.remove("java.naming.properties.provider.url");
        }
        // NamingExceptions from the factory pass through unchanged. Any other failure, such as a
        // missing class, an inaccessible constructor or a class that is not an
        // InitialContextFactory, is wrapped with the cause attached.
        try {
            InitialContextFactory factory =
                    (InitialContextFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
            return factory.getInitialContext(env);
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException ne = new NamingException("Cannot create context with " + factoryName);
            ne.setRootCause(e);
            throw ne;
        }
    }

    public Object lookup(Name name) throws NamingException {
        // Name arguments go through toString and are then parsed as URL text by the String form.
        return lookup(name.toString());
    }

    public Object lookup(String url) throws NamingException {
        return context(url).lookup(name(url));
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void bind(String url, Object obj) throws NamingException {
        context(url).bind(name(url), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void rebind(String url, Object obj) throws NamingException {
        context(url).rebind(name(url), obj);
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public void unbind(String url) throws NamingException {
        context(url).unbind(name(url));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    /**
     * Both names are resolved against the context opened for the old URL; only the name part of
     * newUrl is used, and its scheme and authority are not read.
     */
    public void rename(String oldUrl, String newUrl) throws NamingException {
        context(oldUrl).rename(name(oldUrl), name(newUrl));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration list(String url) throws NamingException {
        return context(url).list(name(url));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    public NamingEnumeration listBindings(String url) throws NamingException {
        return context(url).listBindings(name(url));
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public void destroySubcontext(String url) throws NamingException {
        context(url).destroySubcontext(name(url));
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Context createSubcontext(String url) throws NamingException {
        return context(url).createSubcontext(name(url));
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public Object lookupLink(String url) throws NamingException {
        return context(url).lookupLink(name(url));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    public NameParser getNameParser(String url) throws NamingException {
        return context(url).getNameParser(name(url));
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so the caller's Name is not changed. The result is the prefix
        // followed by the name: prefix "a" and name "b" give "a/b". No URL parsing or provider is
        // involved.
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() {
        return (Hashtable) environment.clone();
    }

    /**
     * Nothing to release, since each operation opens its own provider context and does not keep
     * it.
     */
    public void close() {
    }

    public String getNameInNamespace() {
        return "";
    }
}
