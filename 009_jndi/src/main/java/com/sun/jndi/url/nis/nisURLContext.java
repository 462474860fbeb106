/*
 * Every read operation is a lambda handed to run, which takes the Name's first component as the
 * URL and resolves it through nisURLContextFactory.getUsingURLIgnoreRest with this context's
 * environment. run joins the name left over from resolution to the Name's later components,
 * applies the lambda to the resolved DirContext, and then closes that context unless the lambda
 * returned it. Each String overload wraps its string as a single component and forwards to the
 * Name overload. Updating operations throw before any URL is resolved. The environment is a
 * private copy that addToEnvironment and removeFromEnvironment change, and each later call to run
 * passes it on.
 */
package com.sun.jndi.url.nis;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.ResolveResult;

/**
 * The context for nis: URLs. Each operation resolves the URL's server and
 * domain to an NIS initial context and carries the operation out there, on
 * the rest of the name. A Name's first component is the URL; the components
 * after it are added to what is left of the URL.
 */
public class nisURLContext implements DirContext {

    /**
     * Passed to the factory on every resolution, so a change here affects only the calls made
     * after it.
     */
    private Hashtable env;

    public nisURLContext(Hashtable env) {
        // A null environment becomes an empty table of initial capacity 5; a given one is cloned,
        // so changes here never reach the caller's table.
        this.env = (env == null) ? new Hashtable(5) : (Hashtable) env.clone();
    }

    // the operation of a method on the context that a URL resolves to, and the rest of the name
    private interface Op {
        /**
         * rest is the part of the name that is resolved against ctx; the result is returned to the
         * caller unchanged, apart from the caller's cast.
         */
        Object apply(DirContext ctx, Name rest) throws NamingException;
    }

    /**
     * CompositeName.add appends the string as one component without parsing it, so a URL's slashes
     * do not split it, and run finds the whole URL at index 0.
     */
    private static Name name(String name) throws NamingException {
        return new CompositeName().add(name);
    }

    private Object run(Name name, Op op) throws NamingException {
        // An empty Name has no component to use as a URL, so it is refused before any resolution.
        if (name.isEmpty()) {
            throw new NamingException("a nis: URL is needed");
        }
        ResolveResult res = nisURLContextFactory.getUsingURLIgnoreRest(name.get(0), env);
        DirContext ctx = (DirContext) res.getResolvedObj();
        Name rest = ((Name) res.getRemainingName().clone()).addAll(name.getSuffix(1));
        // result stays null if op throws, and null never equals ctx, so the resolved context is
        // still closed on failure.
        Object result = null;
        try {
            // Assigning before returning lets the finally block compare by reference with what the
            // caller gets back.
            return result = op.apply(ctx, rest);
        } finally {
            // the URL's context stays open when it is itself the answer
            if (result != ctx) {
                ctx.close();
            }
        }
    }

    public Object lookup(String name) throws NamingException {
        return lookup(name(name));
    }

    public Object lookup(Name name) throws NamingException {
        return run(name, (c, n) -> c.lookup(n));
    }

    public Object lookupLink(String name) throws NamingException {
        return lookupLink(name(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        return run(name, (c, n) -> c.lookupLink(n));
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(name(name));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        // The cast relies on the resolved context's list returning a NamingEnumeration, which the
        // DirContext interface declares.
        return (NamingEnumeration) run(name, (c, n) -> c.list(n));
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(name(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return (NamingEnumeration) run(name, (c, n) -> c.listBindings(n));
    }

    public NameParser getNameParser(String name) throws NamingException {
        return getNameParser(name(name));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return (NameParser) run(name, (c, n) -> c.getNameParser(n));
    }

    public Attributes getAttributes(String name) throws NamingException {
        return getAttributes(name(name), null);
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name, null);
    }

    public Attributes getAttributes(String name, String[] attrIds)
        throws NamingException {
        return getAttributes(name(name), attrIds);
    }

    public Attributes getAttributes(Name name, String[] attrIds)
        throws NamingException {
        // attrIds is passed through as given, so a null array asks the resolved context for all
        // attributes, as DirContext defines.
        return (Attributes) run(name, (c, n) -> c.getAttributes(n, attrIds));
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes)
        throws NamingException {
        return search(name(name), matchingAttributes, null);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes)
        throws NamingException {
        return search(name, matchingAttributes, null);
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes,
                                    String[] attributesToReturn)
        throws NamingException {
        return search(name(name), matchingAttributes, attributesToReturn);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes,
                                    String[] attributesToReturn)
        throws NamingException {
        return (NamingEnumeration) run(name,
            (c, n) -> c.search(n, matchingAttributes, attributesToReturn));
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons)
        throws NamingException {
        return search(name(name), filter, cons);
    }

    public NamingEnumeration search(Name name, String filter, SearchControls cons)
        throws NamingException {
        return (NamingEnumeration) run(name, (c, n) -> c.search(n, filter, cons));
    }

    public NamingEnumeration search(String name, String filterExpr,
                                    Object[] filterArgs, SearchControls cons)
        throws NamingException {
        return search(name(name), filterExpr, filterArgs, cons);
    }

    public NamingEnumeration search(Name name, String filterExpr,
                                    Object[] filterArgs, SearchControls cons)
        throws NamingException {
        return (NamingEnumeration) run(name,
            (c, n) -> c.search(n, filterExpr, filterArgs, cons));
    }

    public DirContext getSchema(String name) throws NamingException {
        return getSchema(name(name));
    }

    public DirContext getSchema(Name name) throws NamingException {
        return (DirContext) run(name, (c, n) -> c.getSchema(n));
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        return getSchemaClassDefinition(name(name));
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        return (DirContext) run(name, (c, n) -> c.getSchemaClassDefinition(n));
    }

    // NIS is read-only: the updating operations are refused here, as the
    // NIS contexts refuse them

    public void bind(String name, Object obj) throws NamingException {
        // Each updating method throws at once, so a URL in the name is never resolved and no
        // server is contacted.
        throw new OperationNotSupportedException();
    }

    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext createSubcontext(String name, Attributes attrs)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext createSubcontext(Name name, Attributes attrs)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(Name name, int mod_op, Attributes attrs)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(String name, ModificationItem[] mods)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(Name name, ModificationItem[] mods)
        throws NamingException {
        throw new OperationNotSupportedException();
    }

    public String composeName(String name, String prefix) throws NamingException {
        // Both strings are parsed as composite names, so here a slash separates components, unlike
        // in the String overloads that take a URL.
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned because addAll changes its receiver; the result is the prefix's
        // components followed by the name's, and neither argument is changed.
        return ((Name) prefix.clone()).addAll(name);
    }

    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException {
        // Hashtable.put returns the previous value, or null if the property was not set. It throws
        // NullPointerException for a null name or value.
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        // A clone is returned, so callers cannot change this context's environment without going
        // through addToEnvironment.
        return (Hashtable) env.clone();
    }

    public String getNameInNamespace() throws NamingException {
        // This context is not bound to a place of its own; every name given to it carries its URL,
        // which is resolved afresh on each call.
        return "";
    }

    /**
     * Nothing is held open between calls, because run closes each resolved context itself, apart
     * from a context handed back to the caller.
     */
    public void close() throws NamingException {
    }
}
