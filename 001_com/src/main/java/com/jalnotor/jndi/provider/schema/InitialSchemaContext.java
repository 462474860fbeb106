/*
 * Serves as the root of a schema naming tree whose only children are the AttributeDefinition,
 * ClassDefinition and ReferenceDefinition contexts, each built on first use by an ObjectFactory
 * found by a class-naming convention and kept in the children table. Factories are shared by every
 * instance of the same concrete class through allFactories, and the attribute-syntax cache is
 * shared by every instance with the same provider url through attributeSyntaxCacheCache. Lookups
 * pick a child by the first name component, ignoring case; listing names loads nothing, while
 * listing bindings loads all three. refresh drops the syntax cache, refreshes loaded children and
 * empties the table so they are rebuilt on the next lookup.
 */
package com.jalnotor.jndi.provider.schema;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.cid.common.util.EasyCloneHashtable;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaCache;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;

public class InitialSchemaContext extends SimplePartialCompositeContext
		implements SchemaCache {
	private static final int INITIAL_SIZE = 3072;
	/**
	 * Holds loaded children by canonical schema name; copies made by the copy constructor share
	 * this table until an environment change clones it.
	 */
	Hashtable<String, Object> children;
	String url;
	Object identifier;
	/**
	 * Static, so it records whether any instance has run a child factory; refresh reads and resets
	 * it.
	 */
	static boolean loadedChildren;
	private static final String[] SCHEMAS = new String[] {
			"AttributeDefinition", "ClassDefinition", "ReferenceDefinition" };
	private static final int SCHEMAS_HASHSIZE = SCHEMAS.length * 4 / 3 + 1;
	static final Vector SCHEMANAMES = new Vector(SCHEMAS.length);

	/**
	 * The copy shares the children, factory and syntax-cache tables with the source, so a child
	 * loaded through one is visible through the other.
	 */
	public InitialSchemaContext(InitialSchemaContext ctx)
			throws NamingException {
		super(ctx);
		this.children = ctx.children;
		this.localFactories = ctx.localFactories;
		this.attributeSyntaxCache = ctx.attributeSyntaxCache;
		this.url = ctx.url;
	}

	protected void environmentChangedEvent() throws NamingException {
		// Gives this instance its own table before the environment changes, so children built
		// afterwards are not put into the table still held by copies.
		this.children = ((Hashtable) this.children.clone());
		super.environmentChangedEvent();
	}

	protected InitialSchemaContext(Hashtable env) throws NamingException {
		super(simpleHashtable(env), null, null);

		this.children = new Hashtable(SCHEMAS_HASHSIZE);

		// Locked so that two instances created at the same time end up with one factory table for
		// their class.
		synchronized (allFactories) {
			String name = getClass().getName();
			Hashtable factory = (Hashtable) allFactories.get(name);

			if (factory == null) {
				factory = this.localFactories = new Hashtable(SCHEMAS_HASHSIZE);
				allFactories.put(name, factory);
			} else {
				this.localFactories = factory;
			}
		}

		// Both the identifier and the provider url are required; either one missing ends
		// construction with a ConfigurationException.
		this.identifier = env.get("java.naming.schema.identifier");

		if (this.identifier == null) {
			throw new ConfigurationException("no schema identifier");
		}

		this.url = ((String) env
				.get("java.naming.attributedefinition.provider.url"));

		if (this.url == null) {
			throw new ConfigurationException("no provider url");
		}

		// Instances with the same url reuse one syntax table, so a syntax cached through one is
		// seen by all of them.
		this.attributeSyntaxCache = ((Hashtable) attributeSyntaxCacheCache
				.get(this.url));
		if (this.attributeSyntaxCache == null) {
			this.attributeSyntaxCache = new Hashtable(3072);
			attributeSyntaxCacheCache.put(this.url, this.attributeSyntaxCache);
		}
	}

	/**
	 * Keeps only pairs whose key and value are both Strings; e.g. an entry mapping a name to an
	 * Integer is left out of the copy passed to the superclass.
	 */
	static Hashtable simpleHashtable(Hashtable env) {
		Hashtable simple = new EasyCloneHashtable();
		Enumeration keys = env.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = env.get(key);

			if ((key instanceof String) && (value instanceof String)) {
				simple.put(key, value);
			}
		}
		return simple;
	}

	public boolean equals(Object obj) {
		return ((obj instanceof InitialSchemaContext))
				&& (equals((InitialSchemaContext) obj));
	}

	/**
	 * Equal when they are the same object or have equal non-null identifiers; hashCode uses the
	 * same identifier, so equal contexts hash alike.
	 */
	boolean equals(InitialSchemaContext ctx) {
		Object id = getIdentifier();
		return (this == ctx) || ((id != null) && (id.equals(ctx.getIdentifier())));
	}

	public int hashCode() {
		Object id = getIdentifier();
		return (id == null) ? super.hashCode() : id.hashCode();
	}

	/**
	 * Relies on the table holding only the three schema names, so a size of three means each one
	 * is loaded.
	 */
	private boolean areAllChildrenLoaded() {
		return SCHEMAS.length == this.children.size();
	}

	private synchronized Hashtable children(Continuation cont)
			throws NamingException {
		// Missing children are loaded one by one; a child whose factory returns null stays missing
		// and is tried again on the next call.
		if (!areAllChildrenLoaded()) {
			for (int i = 0; i < SCHEMAS.length; i++) {
				child(SCHEMAS[i], cont);
			}
		}
		return this.children;
	}

	private synchronized Object child(String schema, Continuation cont)
			throws NamingException {
		int i;
		// Maps the requested name to its canonical spelling, e.g. "classdefinition" becomes
		// "ClassDefinition", so the cache and the factory name use one form; any other name
		// returns null.
		for (i = SCHEMAS.length - 1; i >= 0; i--) {
			if (SCHEMAS[i].equalsIgnoreCase(schema)) {
				schema = SCHEMAS[i];
				break;
			}
		}
		if (i < 0) {
			return null;
		}

		Object so = this.children.get(schema);
		if (so != null) {
			return so;
		}

		// The factory table is shared across instances, so finding, loading and storing a factory
		// all happen under its lock.
		synchronized (this.localFactories) {
			ObjectFactory factory = (ObjectFactory) this.localFactories
					.get(schema);
			if (factory == null) {
				factory = loadNewFactory(schema);

				if (factory == null) {
					return null;
				}
				this.localFactories.put(schema, factory);
			}

			try {
				Hashtable env = (Hashtable) getEnvironment().clone();
				// Adds this factory's class name to the object-factory list in a cloned
				// environment, joined to any existing list with a colon, so the context's own
				// environment stays unchanged.
				String obj = (String) env.get("java.naming.factory.object");

				if (obj == null) {
					env.put("java.naming.factory.object", factory.getClass()
							.getName());
				} else {
					env.put("java.naming.factory.object",
							obj + ":" + factory.getClass().getName());
				}

				so = factory.getObjectInstance(null, new FlatName(schema),
						this, env);
				// A null result is not cached, though the static loaded flag is still set.
				if (so != null) {
					this.children.put(schema, so);
				}
				loadedChildren = true;
				return so;
			} catch (NamingException ex) {
				throw ex;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				// Checked exceptions other than NamingException are wrapped by namingException
				// together with the continuation.
				throw namingException(NamingException.class, ex, cont);
			}
		}
	}

	private ObjectFactory loadNewFactory(String schema) {
		Class clazz = getClass();
		Object result = null;
		while (clazz != null) {
			// Cuts the class name after its last dot and appends the schema name: for
			// InitialSchemaContext and schema ClassDefinition this tries
			// com.jalnotor.jndi.provider.schema.ClassDefinitionContextFactory, then the same name
			// in each superclass's package.
			StringBuilder factoryClass = new StringBuilder(clazz.getName());
			factoryClass.setLength(factoryClass.toString().lastIndexOf(46) + 1);
			factoryClass.append(schema).append("ContextFactory");
			// A missing class, a class that is not an ObjectFactory, or a checked failure while
			// instantiating moves on to the superclass; runtime exceptions propagate, and null is
			// returned when no class in the chain yields a factory.
			try {
				Class factoryClazz = Class.forName(factoryClass.toString());
				if ((result = (ObjectFactory) factoryClazz.newInstance()) != null) {
					break;
				}
			} catch (ClassNotFoundException err) {
			} catch (ClassCastException err) {
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
			}
			clazz = clazz.getSuperclass();
		}
		return (ObjectFactory) result;
	}

	protected NamingEnumeration f_listBindings(Continuation cont)
			throws NamingException {
		return new SimpleListEnumerator(children(cont), new FlatName(), this,
				getEnvironment());
	}

	protected NamingEnumeration f_list(Continuation cont)
			throws NamingException {
		// Lists the three fixed names with SchemaContext as their class, without loading any
		// child.
		return new SimpleListEnumerator(SCHEMANAMES.elements(),
				SchemaContext.class);
	}

	protected Object f_lookupLink(FlatName name, Continuation cont)
			throws NamingException {
		// An empty name returns a copy of this root; otherwise only the first component is used,
		// and an unknown or unloadable child raises nameNotFound.
		if (isEmpty(name)) {
			return copy();
		}

		Object so = child(name.get(0), cont);
		if (so != null) {
			return so;
		}

		throw nameNotFound(name, cont);
	}

	protected Attributes f_getAttributes(FlatName name, String[] ids,
			Continuation cont) throws NamingException {
		if (isEmpty(name)) {
			// The root has no attributes of its own, so it returns an empty CISAttributes filtered
			// by ids; any other name asks the resolved child for its attributes.
			return stripAttributes(new CISAttributes(), ids);
		}
		return ((DirContext) f_lookupLink(name, cont)).getAttributes("", ids);
	}

	public void verifyProperties() throws NamingException {
	}

	protected String getPropertyProtocolName() {
		return "schema";
	}

	static {
		// Fills the name list used by f_list, in SCHEMAS order.
		for (int i = 0; i < SCHEMAS.length; i++) {
			SCHEMANAMES.add(SCHEMAS[i]);
		}
	}

	/**
	 * Keyed by concrete class name; each value maps canonical schema names to their factory.
	 */
	static final Hashtable allFactories = new Hashtable(2);

	private final Hashtable localFactories;
	static Hashtable attributeSyntaxCacheCache = new Hashtable();
	public Hashtable attributeSyntaxCache;

	public String getCachedAttributeSyntax(String cls) throws NamingException {
		// Tries the exact spelling first, then the lowercased one that setCachedAttributeSyntax
		// also stores, so "CN" finds a syntax stored under "cn".
		String syn = (String) this.attributeSyntaxCache.get(cls);
		if (syn == null) {
			syn = (String) this.attributeSyntaxCache.get(cls.toLowerCase());
		}
		return syn;
	}

	public void setCachedAttributeSyntax(String cls, String syn)
			throws NamingException {
		this.attributeSyntaxCache.put(cls, syn);
		this.attributeSyntaxCache.put(cls.toLowerCase(), syn);
	}

	public Object getIdentifier() {
		return this.identifier;
	}

	public void refresh() throws NamingException {
		// A new table replaces the shared one for this url; instances already holding the old
		// table keep using it.
		this.attributeSyntaxCache = new Hashtable();
		attributeSyntaxCacheCache.put(this.url, this.attributeSyntaxCache);

		// There is nothing to refresh when no instance has run a child factory and this one holds
		// no children.
		if (!loadedChildren && this.children.isEmpty()) {
			return;
		}
		loadedChildren = false;

		// Each bound child is refreshed before the table is cleared, so the next lookup calls the
		// factories again.
		Context ctx = (Context) lookup("");
		ctx.addToEnvironment("java.naming.provider.dontload", "true");

		NamingEnumeration ne = ctx.listBindings("");
		while (ne.hasMore()) {
			((SchemaContext) ((Binding) ne.next()).getObject()).refresh();
		}
		this.children.clear();
	}

	static {
		Persistence.add(InitialSchemaContext.class);
	}
}
