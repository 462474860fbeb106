package com.jalnotor.jndi.provider.schema;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaCache;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public abstract class SchemaContext extends SimplePartialCompositeContext {
    /** Initial size of schema table. */
    private static final int INITIAL_SIZE = 3072;

    private Hashtable<String, Attributes> schema;
    private Attributes attributes;
    boolean descattr;
    boolean sourceattr;
    boolean aggregate;
    protected SchemaCache schemaCache;

    /**
     * Copies the state of another schema context.
     */
    public SchemaContext(SchemaContext ctx) throws NamingException {
        super(ctx);

        schema = ctx.schema;
        attributes = ctx.attributes;
        descattr = ctx.descattr;
        sourceattr = ctx.sourceattr;
        aggregate = ctx.aggregate;
        schemaCache = ctx.schemaCache;
    }

    /**
     * If copy is true, or there is no parent, the schemas are loaded
     * from provider.url; otherwise the attributes are taken from the
     * parent's schema entry for name.
     */
    protected SchemaContext(Hashtable environment, SimplePartialCompositeContext parent, String name, boolean copy) throws NamingException {
        // The schema cache is chosen after the superclass constructor, so it is still unset while
        // super runs.
        super(environment, parent, name);

        /*
         * Use the parent if it is a schema cache, otherwise this context
         * if it is one, otherwise inherit the parent's schema cache.
         */

        if (parent instanceof SchemaCache)
            schemaCache = (SchemaCache)parent;
        else if (this instanceof SchemaCache)
            schemaCache = (SchemaCache)this;
        else if (parent instanceof SchemaContext)
            schemaCache = ((SchemaContext)parent).schemaCache;

        // The third branch leaves schemaCache null when no parent or this context is a cache.
        if (copy || (parent == null)) {
            // With provider.dontload set, schema and attributes stay null and the desc, source and
            // aggregate flags keep their false defaults.
            if (!getPropertyBoolean("provider.dontload", false)) {
                /*
                 * Load the schema.
                 */

                String url = getPropertyString("provider.url");

                if (url == null)
                    throw new ConfigurationException("No provider.url");

                /*
                 * "desc" and "aggregate" are true by default
                 * "source" is false by default
                 */
                Boolean prop = getPropertyBoolean("desc");
                // A missing property counts as true here, but as false for source below.
                descattr = (prop == null) || prop.booleanValue();
                prop = getPropertyBoolean("source");
                sourceattr = (prop != null) && prop.booleanValue();
                prop = getPropertyBoolean("aggregate");
                aggregate = (prop == null) || prop.booleanValue();

                try {
                    URLParser parser = new URLParser(url);

                    if (!parser.getProtocol().equalsIgnoreCase("file"))
                        throw new ConfigurationException(
                        "Bad provider.url: wrong protocol.");

                    if (!parser.getHost().equals(""))
                        throw new ConfigurationException(
                            "Bad provider.url: remote host not supported.");

                    // An empty parents array is passed, so a root load has no parent tables to
                    // draw on.
                    schema = loadschema(new Hashtable[0], parser.getLocalFile());
				    attributes = new CISAttributes();
                } catch (MalformedURLException e) {
                    NamingException ne =
                        new ConfigurationException("Bad provider.url");
                    // The root cause is kept, so the underlying MalformedURLException or
                    // IOException stays visible to callers.
                    ne.setRootCause(e);
                    throw ne;
                } catch (IOException e) {
                    NamingException ne =
                        new ConfigurationException("Bad provider.url");
                    ne.setRootCause(e);
                    throw ne;
                }
            }
        } else {
            // A child starts with an empty table; its own attributes come from the parent's entry,
            // looked up in lower case like every schema key.
            schema = new Hashtable<String, Attributes>(INITIAL_SIZE);
            // This is null when the parent has no entry for name, and it assumes the parent is a
            // SchemaContext.
            attributes = ((SchemaContext)parent).schema.get(name.toLowerCase());
        }
    }

    public void verifyProperties() throws NamingException {
    }

    /**
     * refresh
     * <p>
     * Abstract in SchemaContext, defines refresh operation for each class of schema cache.
     */

    public abstract void refresh() throws NamingException;

    /**
     * Load the schemas into the schema table from the given file.
     * The file format is determined by the subclass.
     */
    protected abstract Hashtable loadschema(Hashtable[] parents, File file) throws IOException, NamingException;

    /**
     * List the names in the schema table.
     */
    protected NamingEnumeration f_list(Continuation cont) throws NamingException {
        return new SimpleListEnumerator(schema.keys(), getClass());
    }

    protected NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        return new SimpleListEnumerator(schema,
							    new FlatName(), this,
							    getEnvironment());
    }

    /**
     * Return the attributes of a child whose name is specified.
     */
    protected Object f_lookupLink(FlatName name, Continuation cont)
	throws NamingException {

	if (isEmpty(name))
	    return copy(); // Copy returned so location can be set.
	    else {
	        // Keys are stored lower case, so lookups are case-insensitive; only the first
	        // component of the name is used.
	        String localName = name.get(0).toLowerCase();
		Attributes attrs = schema.get(localName);
		if (attrs == null)
		    throw namingException(NameNotFoundException.class,
						      "Not found in schema.",
						      cont);
		return attrs;
	    }
    }

    /**
     * Get the attributes.
     */
    protected Attributes f_getAttributes(FlatName name, String[] ids,
							 Continuation cont)
	throws NamingException {
							 if (isEmpty(name))
	    return stripAttributes(attributes, ids);
	    else {
	        String localName = name.get(0).toLowerCase();
		// The same lower-case rule as in f_lookupLink applies, so both calls find the same entry.
		Attributes attrs = schema.get(localName);
		if (attrs == null)
		    throw nameNotFound(name, cont);
		return stripAttributes(attrs, ids);
	    }
    }
}
