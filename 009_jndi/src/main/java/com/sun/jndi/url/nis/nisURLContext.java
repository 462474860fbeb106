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

    private Hashtable env;

    public nisURLContext(Hashtable env) {
        this.env = (env == null) ? new Hashtable(5) : (Hashtable) env.clone();
    }

    private ResolveResult resolve(String url) throws NamingException {
        return nisURLContextFactory.getUsingURLIgnoreRest(url, env);
    }

    private ResolveResult resolve(Name name) throws NamingException {
        if (name.isEmpty()) {
            throw new NamingException("a nis: URL is needed");
        }
        ResolveResult res = resolve(name.get(0));
        Name rest = (Name) res.getRemainingName().clone();
        res.setRemainingName(rest.addAll(name.getSuffix(1)));
        return res;
    }

    private static DirContext ctxOf(ResolveResult res) {
        return (DirContext) res.getResolvedObj();
    }

    // the name of the target, relative to the context of the URL
    private static Name rest(ResolveResult res) {
        return res.getRemainingName();
    }

    public Object lookup(String name) throws NamingException {
        ResolveResult res = resolve(name);
        Object obj = null;
        try {
            return obj = ctxOf(res).lookup(rest(res));
        } finally {
            if (obj != ctxOf(res)) {
                ctxOf(res).close();
            }
        }
    }

    public Object lookup(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        Object obj = null;
        try {
            return obj = ctxOf(res).lookup(rest(res));
        } finally {
            if (obj != ctxOf(res)) {
                ctxOf(res).close();
            }
        }
    }

    public Object lookupLink(String name) throws NamingException {
        return lookupLink(new CompositeName().add(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        Object obj = null;
        try {
            return obj = ctxOf(res).lookupLink(rest(res));
        } finally {
            if (obj != ctxOf(res)) {
                ctxOf(res).close();
            }
        }
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(new CompositeName().add(name));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).list(rest(res));
        } finally {
            ctxOf(res).close();
        }
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(new CompositeName().add(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).listBindings(rest(res));
        } finally {
            ctxOf(res).close();
        }
    }

    public NameParser getNameParser(String name) throws NamingException {
        return getNameParser(new CompositeName().add(name));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).getNameParser(rest(res));
        } finally {
            ctxOf(res).close();
        }
    }

    public Attributes getAttributes(String name) throws NamingException {
        return getAttributes(name, null);
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name, null);
    }

    public Attributes getAttributes(String name, String[] attrIds)
        throws NamingException {
        return getAttributes(new CompositeName().add(name), attrIds);
    }

    public Attributes getAttributes(Name name, String[] attrIds)
        throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).getAttributes(rest(res), attrIds);
        } finally {
            ctxOf(res).close();
        }
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes)
        throws NamingException {
        return search(name, matchingAttributes, null);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes)
        throws NamingException {
        return search(name, matchingAttributes, null);
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes,
                                    String[] attributesToReturn)
        throws NamingException {
        return search(new CompositeName().add(name), matchingAttributes,
            attributesToReturn);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes,
                                    String[] attributesToReturn)
        throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).search(rest(res), matchingAttributes, attributesToReturn);
        } finally {
            ctxOf(res).close();
        }
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons)
        throws NamingException {
        return search(new CompositeName().add(name), filter, cons);
    }

    public NamingEnumeration search(Name name, String filter, SearchControls cons)
        throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).search(rest(res), filter, cons);
        } finally {
            ctxOf(res).close();
        }
    }

    public NamingEnumeration search(String name, String filterExpr,
                                    Object[] filterArgs, SearchControls cons)
        throws NamingException {
        return search(new CompositeName().add(name), filterExpr, filterArgs, cons);
    }

    public NamingEnumeration search(Name name, String filterExpr,
                                    Object[] filterArgs, SearchControls cons)
        throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).search(rest(res), filterExpr, filterArgs, cons);
        } finally {
            ctxOf(res).close();
        }
    }

    public DirContext getSchema(String name) throws NamingException {
        return getSchema(new CompositeName().add(name));
    }

    public DirContext getSchema(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).getSchema(rest(res));
        } finally {
            ctxOf(res).close();
        }
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        return getSchemaClassDefinition(new CompositeName().add(name));
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        try {
            return ctxOf(res).getSchemaClassDefinition(rest(res));
        } finally {
            ctxOf(res).close();
        }
    }

    // NIS is read-only: the updating operations are refused here, as the
    // NIS contexts refuse them

    public void bind(String name, Object obj) throws NamingException {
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
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException {
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return (Hashtable) env.clone();
    }

    public String getNameInNamespace() throws NamingException {
        return "";
    }

    public void close() throws NamingException {
    }
}
