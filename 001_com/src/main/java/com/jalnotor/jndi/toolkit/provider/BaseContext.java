/*
 * Gives every toolkit context a private copy of its environment, a namespace ID that copies share,
 * and typed readers for provider properties. Lookup of an empty name returns a copy made
 * reflectively through the class's copy constructor. The other Context and DirContext methods
 * funnel into one overridable form each: modifications become ModificationItem arrays, and
 * searches become an EvalFilter walked by a SearchEnumeration from this context. Changing the
 * environment calls environmentChangedEvent so subclasses can re-read their settings.
 */
package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.search.SearchEnumeration;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.NameUtils;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;
import javax.naming.spi.NamingManager;

/**
 * The root of the toolkit's contexts: it holds the environment, reads the provider's properties
 * from it and answers every Context and DirContext operation. Operations that a context does not
 * implement fail with OperationNotSupportedException; the String forms parse the name as a
 * composite name and call the Name forms.
 */
public class BaseContext implements EventDirContext, Cloneable {


    /** Environment key of a namespace ID set by configuration (see getNameSpaceID). */
    static final String NAMESPACE_ID = "java.naming.provider.namespaceid";

    /**
     * Never null after construction. getEnvironment returns this table itself, not a copy, and
     * addToEnvironment and removeFromEnvironment change it in place.
     */
    private Hashtable environment;

    /**
     * The namespace this context belongs to: a context made from an environment alone starts a
     * new one; copies and child contexts share their origin's.
     */
    String namespaceID;

    /**
     * A null environment gives an empty table.
     */
    public BaseContext(Hashtable environment) {
        // Each context owns its table, so a child's changes never reach its parent.
        this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        // The ID is the class name plus the hex identity hash, for example "SomeContext@1f". It is
        // unique to this object unless a copy constructor overwrites it.
        this.namespaceID = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * this(...) clones the environment and makes a new ID, which the next line replaces with the
     * original's. The copy therefore has its own table but stays in the same namespace.
     */
    public BaseContext(BaseContext context) throws NamingException {
        this(context.environment);
        this.namespaceID = context.namespaceID;
    }

    // ---- copies

    /**
     * Returns a new context of this class built by its copy constructor (every context class has
     * one taking an instance of itself; a class without one is copied as its nearest superclass).
     */
    public Object copy() throws NamingException {
        // Starts at the runtime class and climbs. For each class c it looks for a constructor
        // taking c itself, which this object always is an instance of.
        Class c = getClass();
        while (c != null) {
            try {
                // getDeclaredConstructor also finds protected and private constructors.
                // setAccessible is needed so newInstance may call them.
                java.lang.reflect.Constructor ctor = c.getDeclaredConstructor(c);
                ctor.setAccessible(true);
                // When the constructor was found on a superclass, the copy is an instance of that
                // superclass, not of this object's class.
                return ctor.newInstance(this);
            } catch (NoSuchMethodException e) {
                // an anonymous or private subclass: try the constructor of its superclass
                c = c.getSuperclass();
            } catch (java.lang.reflect.InvocationTargetException e) {
                // A NamingException thrown inside the copy constructor reaches the caller
                // unwrapped. Any other cause is wrapped with it as root cause.
                if (e.getCause() instanceof NamingException) {
                    throw (NamingException) e.getCause();
                }
                throw wrap(e.getCause());
            } catch (Exception e) {
                // Other reflection failures are wrapped rather than climbing further. For example,
                // an abstract class that declares a copy constructor fails here with its
                // InstantiationException.
                throw wrap(e);
            }
        }
        throw new OperationNotSupportedException("No copy constructor: " + getClass());
    }

    private static NamingException wrap(Throwable t) {
        // The message is the throwable's toString, and the throwable is kept as the root cause.
        NamingException ne = new NamingException(String.valueOf(t));
        ne.setRootCause(t);
        return ne;
    }

    // ---- names

    protected boolean isEmpty(Name name) {
        // Null, a name with no components, and a name whose only component is the empty string all
        // count as empty.
        return name == null || name.isEmpty() || (name.size() == 1 && name.get(0).length() == 0);
    }

    protected static Name removeEmptyComponents(Name name) throws NamingException {
        return NameUtils.removeEmptyComponents(name);
    }

    /**
     * Returns how many leading components of the name this context resolves itself; the rest go
     * to the next naming system. By default the whole name is resolved here.
     */
    public int spliceName(Name name) throws NamingException {
        return name.size();
    }

    /** Joins the components of prefix and name into a new name of the prefix's kind. */
    public static Name composeNameComponents(Name name, Name prefix) throws NamingException {
        // The prefix is cloned, so neither argument changes. For example, prefix a/b and name c
        // give a/b/c, of the prefix's Name class.
        return ((Name) prefix.clone()).addAll(name);
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return composeNameComponents(name, prefix);
    }

    public String composeName(String name, String prefix) throws NamingException {
        // Both strings are parsed as composite names, so the result uses composite syntax.
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    protected Name toName(String name) throws NamingException {
        return CompositeNameParser.parseName(name);
    }

    /** The parser of this context's own names. */
    protected NameParser getNameParser() throws NamingException {
        return new CompositeNameParser();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        // Parsers are given only for this context itself. Any non-empty name is refused rather
        // than resolved to a child.
        if (!isEmpty(name)) {
            throw operationNotSupported(name.toString());
        }
        return getNameParser();
    }

    public NameParser getNameParser(String name) throws NamingException {
        return getNameParser(toName(name));
    }

    public String getNameInNamespace() throws NamingException {
        throw operationNotSupported("getNameInNamespace");
    }

    /** Identifies the namespace this context belongs to (events and searches stay within it). */
    public String getNameSpaceID() throws NamingException {
        // NAMESPACE_ID starts with "java.", so getProperty reads it as a full key. A configured ID
        // overrides the per-object one, letting separately created contexts share a namespace.
        String id = getPropertyString(NAMESPACE_ID);
        return id != null ? id : namespaceID;
    }

    // ---- environment and properties

    public Hashtable getEnvironment() throws NamingException {
        return environment;
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Hashtable.put throws NullPointerException on a null name or value. The old value is
        // returned after the subclass hook has run.
        Object old = environment.put(propName, propVal);
        environmentChangedEvent();
        return old;
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        Object old = environment.remove(propName);
        environmentChangedEvent();
        return old;
    }

    /** Called after the environment changed, so subclasses can re-read their settings. */
    protected void environmentChangedEvent() throws NamingException {
    }

    /** The protocol part of this provider's property names ("java.naming.PROTOCOL.name"). */
    protected String getPropertyProtocolName() {
        return null;
    }

    /** Checks the properties this context needs; the default needs none. */
    public void verifyProperties() throws NamingException {
    }

    /** The full environment key of one of this provider's properties. */
    protected String getPropertyName(String name) {
        String protocol = getPropertyProtocolName();
        // For example, the protocol "properties" and the name "schema" give
        // "java.naming.properties.schema". Without a protocol the result is "java.naming.schema".
        return protocol == null ? "java.naming." + name : "java.naming." + protocol + "." + name;
    }

    /**
     * Reads a property: a full key ("java.…") is read as it is; a short one first under this
     * provider's protocol, then as the general "java.naming." property.
     */
    protected Object getProperty(String name) {
        // Keys already starting with "java." skip the protocol prefixing.
        if (name.startsWith("java.")) {
            return environment.get(name);
        }
        // The provider's own key wins over the general one. When getPropertyProtocolName returns
        // null, both reads use the same key.
        Object value = environment.get(getPropertyName(name));
        return value != null ? value : environment.get("java.naming." + name);
    }

    protected String getPropertyString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    protected String getPropertyString(String name, String defaultValue) {
        String value = getPropertyString(name);
        return value == null ? defaultValue : value;
    }

    protected Boolean getPropertyBoolean(String name) {
        Object value = getProperty(name);
        // A Boolean is returned as it is. Any other value goes through Boolean.valueOf of its
        // trimmed text, so only "true" in any case is true and "yes" is false.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString().trim());
    }

    protected boolean getPropertyBoolean(String name, boolean defaultValue) {
        Boolean value = getPropertyBoolean(name);
        return value == null ? defaultValue : value.booleanValue();
    }

    protected Integer getPropertyInteger(String name) {
        Object value = getProperty(name);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        // A non-Integer number is truncated by intValue; for example, 2.9 gives 2.
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not an integer reads as absent, so the int overload falls back to its
            // default; for example, "abc" gives defaultValue.
            return null;
        }
    }

    protected int getPropertyInteger(String name, int defaultValue) {
        Integer value = getPropertyInteger(name);
        return value == null ? defaultValue : value.intValue();
    }

    /** A property holding several values: an array as it is, any other value as one element. */
    protected Object[] getPropertyArray(String name) {
        Object value = getProperty(name);
        // An array is returned as it is, not copied. Any other value becomes a one-element String
        // array; for example, the Integer 5 gives {"5"}.
        if (value == null || value instanceof Object[]) {
            return (Object[]) value;
        }
        return new String[] { value.toString() };
    }

    // ---- objects

    /**
     * Turns a bound object into what a lookup returns, through the provider's object factory
     * first and then the JNDI object factories; a null env (no environment) names no provider
     * factory.
     */
    protected Object getObjectInstance(Object refInfo, Name name, Context nameCtx, Hashtable env)
            throws NamingException {
        try {
            // Without an environment the provider's factory is skipped and only NamingManager is
            // asked.
            Object obj = env == null ? null : BaseContextFactory.getProviderObjectInstance(refInfo, name, nameCtx, env);
            // A result identical to refInfo means the provider's factory left it unchanged.
            // NamingManager then gets its turn, for example to resolve a Reference.
            if (obj != null && obj != refInfo) {
                return obj;
            }
            return NamingManager.getObjectInstance(refInfo, name, nameCtx, env);
        } catch (NamingException e) {
            // NamingException and RuntimeException pass unchanged; checked exceptions thrown by
            // factories are wrapped.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public Object getObjectInstance(Object refInfo, Name name) throws NamingException {
        // This context and its environment serve as the resolving context.
        return getObjectInstance(refInfo, name, this, getEnvironment());
    }

    /** Builds an object through this provider's own object factory alone. */
    protected Object getProviderObjectInstance(Object refInfo, Name name) throws NamingException {
        try {
            Object obj = BaseContextFactory.getProviderObjectInstance(refInfo, name, this, getEnvironment());
            // A null from the factory means it did not handle refInfo, which is then returned
            // itself.
            return obj == null ? refInfo : obj;
        } catch (NamingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    // ---- attributes

    /** Keeps only the attributes named in ids; null ids keeps them all. */
    public static Attributes stripAttributes(Attributes attrs, String[] ids) {
        // Null ids or attrs return attrs itself, not a copy.
        if (ids == null || attrs == null) {
            return attrs;
        }
        // The result keeps the source's case rule. Each id is looked up with attrs' own rule, and
        // ids not present are skipped; for example, ids {"cn","x"} over {cn, sn} give {cn}.
        Attributes ret = new BasicAttributes(attrs.isCaseIgnored());
        for (int i = 0; i < ids.length; i++) {
            Attribute a = attrs.get(ids[i]);
            if (a != null) {
                ret.put(a);
            }
        }
        return ret;
    }

    /** An objectclass attribute holding "top" and the given class. */
    public static Attribute simpleObjectclass(String objectclass) {
        return simpleObjectclass(new String[] { objectclass });
    }

    /** An objectclass attribute holding "top" and the given classes. */
    public static Attribute simpleObjectclass(String[] objectclasses) {
        // For example, "properties" gives objectclass top, properties. This attribute is
        // unordered, so adding "top" again adds no second copy.
        Attribute oc = new BasicAttribute(ISchemaConstants.LCOBJECTCLASS, "top");
        for (int i = 0; i < objectclasses.length; i++) {
            oc.add(objectclasses[i]);
        }
        return oc;
    }

    /**
     * How the schema treats an attribute (flags of ToolkitContext.schemaSimpleAttributeType);
     * without a schema every attribute is a plain user attribute.
     */
    protected int simpleAttributeType(Attribute objectclass, Attribute attr, Attribute propertyattr) {
        return 8;
    }

    /**
     * Applies the modifications to attrs in place; true if anything changed.
     */
    protected boolean simpleModifyAttributes(Attributes attrs, ModificationItem[] mods)
            throws NamingException {
        boolean changed = false;
        // Items are applied in order, and each sees the result of the ones before it.
        for (int i = 0; i < mods.length; i++) {
            Attribute mod = mods[i].getAttribute();
            Attribute old = attrs.get(mod.getID());
            switch (mods[i].getModificationOp()) {
            case DirContext.ADD_ATTRIBUTE:
                if (old == null) {
                    // A clone is stored, so later changes to the caller's item do not reach attrs.
                    attrs.put((Attribute) mod.clone());
                    changed = true;
                } else {
                    for (NamingEnumeration e = mod.getAll(); e.hasMore();) {
                        // Only values the attribute did not yet hold count as a change.
                        changed |= old.add(e.next());
                    }
                }
                break;
            case DirContext.REPLACE_ATTRIBUTE:
                // Replacing with no values removes the attribute; this counts as a change only if
                // it existed.
                if (mod.size() == 0) {
                    changed |= attrs.remove(mod.getID()) != null;
                } else {
                    attrs.put((Attribute) mod.clone());
                    // A replace counts as a change even when the new values equal the old ones.
                    changed = true;
                }
                break;
            case DirContext.REMOVE_ATTRIBUTE:
                // Removing from an absent attribute is ignored.
                if (old != null) {
                    if (mod.size() == 0) {
                        attrs.remove(mod.getID());
                        changed = true;
                    } else {
                        for (NamingEnumeration e = mod.getAll(); e.hasMore();) {
                            changed |= old.remove(e.next());
                        }
                        // Removing the last values drops the attribute; for example, cn {a, b}
                        // minus {a, b} leaves no cn.
                        if (old.size() == 0) {
                            attrs.remove(mod.getID());
                        }
                    }
                }
                break;
            default:
                // Any code other than ADD, REPLACE or REMOVE stops the loop. Items applied before
                // it stay applied to attrs.
                throw new javax.naming.directory.InvalidAttributesException(
                        "Bad modification operation: " + mods[i].getModificationOp());
            }
        }
        return changed;
    }

    /** One modification item of the given operation per attribute. */
    protected ModificationItem[] makeModificationItems(int modOp, Attributes attrs)
            throws NamingException {
        // Null attrs give an empty array, so the modification applies nothing.
        ModificationItem[] mods = new ModificationItem[attrs == null ? 0 : attrs.size()];
        int i = 0;
        for (NamingEnumeration e = attrs == null ? null : attrs.getAll(); e != null && e.hasMore();) {
            mods[i++] = new ModificationItem(modOp, (Attribute) e.next());
        }
        return mods;
    }

    // ---- searches

    protected EvalFilter newEvalFilter(String filter, Object[] filterArgs) throws NamingException {
        // A null filter string becomes a filter of null attributes, which matches every entry.
        return filter == null ? newEvalFilter((Attributes) null) : new EvalFilter(filter, filterArgs);
    }

    protected EvalFilter newEvalFilter(Attributes matchAttrs) throws NamingException {
        return new EvalFilter(matchAttrs);
    }

    /** Walks this namespace from the named context, evaluating the filter on every entry. */
    protected NamingEnumeration toolkitSearch(Name name, EvalFilter filter, SearchControls controls,
            boolean useCaseSensitiveNames, boolean useDistinguishedNames) throws NamingException {
        // This context is where the walk starts. Null controls become default SearchControls,
        // whose scope is one level.
        return new SearchEnumeration(this, name, filter,
                controls == null ? new SearchControls() : controls,
                useCaseSensitiveNames, useDistinguishedNames);
    }

    protected NamingEnumeration unifiedSearch(Name name, EvalFilter filter, SearchControls controls)
            throws NamingException {
        // The default search compares names without case and does not use distinguished names.
        // Subclasses change this by overriding.
        return toolkitSearch(name, filter, controls, false, false);
    }

    protected NamingEnumeration unifiedSearch(Name name, String filter, Object[] filterArgs,
            SearchControls controls) throws NamingException {
        return unifiedSearch(name, newEvalFilter(filter, filterArgs), controls == null ? new SearchControls() : controls);
    }

    protected NamingEnumeration unifiedSearch(Name name, Attributes matchAttrs, String[] attrIDs)
            throws NamingException {
        SearchControls controls = new SearchControls();
        // Null attrIDs leaves the controls returning every attribute.
        controls.setReturningAttributes(attrIDs);
        return unifiedSearch(name, newEvalFilter(matchAttrs), controls);
    }

    // ---- exceptions

    protected NamingException operationNotSupported(String op) throws NamingException {
        return new OperationNotSupportedException(op);
    }

    // ---- javax.naming.Context

    public Object lookup(Name name) throws NamingException {
        if (isEmpty(name)) {
            // Each call returns a new copy through copy(), sharing this namespace but with its own
            // environment table.
            return copy();
        }
        throw operationNotSupported(name.toString());
    }

    public Object lookup(String name) throws NamingException {
        return lookup(toName(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        // Resolves exactly as lookup does; this class has no links to stop at.
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookupLink(toName(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(toName(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(toName(name), obj);
    }

    public void unbind(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void unbind(String name) throws NamingException {
        unbind(toName(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw operationNotSupported(oldName.toString());
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(toName(oldName), toName(newName));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(toName(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(toName(name));
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(toName(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        // Passes null attributes to the DirContext form, so a subclass that overrides only that
        // form serves both.
        return createSubcontext(name, (Attributes) null);
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(toName(name));
    }

    /**
     * Nothing is held open here.
     */
    public void close() throws NamingException {
    }

    // ---- javax.naming.directory.DirContext

    public Attributes getAttributes(Name name) throws NamingException {
        // Null ids ask for every attribute.
        return getAttributes(name, (String[]) null);
    }

    public Attributes getAttributes(String name) throws NamingException {
        return getAttributes(toName(name));
    }

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        return getAttributes(toName(name), attrIds);
    }

    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
        // One item per attribute, so subclasses implement only the ModificationItem form.
        modifyAttributes(name, makeModificationItems(modOp, attrs));
    }

    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
        modifyAttributes(toName(name), modOp, attrs);
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        modifyAttributes(toName(name), mods);
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        bind(toName(name), obj, attrs);
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        rebind(toName(name), obj, attrs);
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        return createSubcontext(toName(name), attrs);
    }

    public DirContext getSchema(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public DirContext getSchema(String name) throws NamingException {
        return getSchema(toName(name));
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        throw operationNotSupported(name.toString());
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        return getSchemaClassDefinition(toName(name));
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        // The matching attributes become an EvalFilter inside unifiedSearch, and
        // attributesToReturn become the controls' returned attributes.
        return unifiedSearch(name, matchingAttributes, attributesToReturn);
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        return search(toName(name), matchingAttributes, attributesToReturn);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
        return search(name, matchingAttributes, (String[]) null);
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
        return search(toName(name), matchingAttributes);
    }

    public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
        // Null filter arguments mean the filter has no {n} placeholders to fill.
        return search(name, filter, (Object[]) null, cons);
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
        return search(toName(name), filter, cons);
    }

    /** Searches from name, which the provider's unifiedSearch resolves. */
    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        // Every search form ends here, so overriding unifiedSearch changes all of them.
        return unifiedSearch(name, filterExpr, filterArgs, cons);
    }

    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        return search(toName(name), filterExpr, filterArgs, cons);
    }

    // ---- javax.naming.event.EventDirContext

    public void addNamingListener(Name target, int scope, NamingListener l) throws NamingException {
        // The scope becomes search controls, and "(objectclass=*)" selects entries that have an
        // objectclass attribute.
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        addNamingListener(target, "(objectclass=*)", (Object[]) null, controls, l);
    }

    public void addNamingListener(String target, int scope, NamingListener l) throws NamingException {
        addNamingListener(toName(target), scope, l);
    }

    public void addNamingListener(Name target, String filter, SearchControls ctls, NamingListener l)
            throws NamingException {
        addNamingListener(target, filter, (Object[]) null, ctls, l);
    }

    public void addNamingListener(String target, String filter, SearchControls ctls, NamingListener l)
            throws NamingException {
        addNamingListener(toName(target), filter, ctls, l);
    }

    public void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctls,
            NamingListener l) throws NamingException {
        // All addNamingListener forms end here, so a subclass supporting events overrides only
        // this one.
        throw operationNotSupported(target.toString());
    }

    public void addNamingListener(String target, String filter, Object[] filterArgs, SearchControls ctls,
            NamingListener l) throws NamingException {
        addNamingListener(toName(target), filter, filterArgs, ctls, l);
    }

    /**
     * No listener is registered here, so there is nothing to remove.
     */
    public void removeNamingListener(NamingListener l) throws NamingException {
    }

    public boolean targetMustExist() throws NamingException {
        // False tells callers that a listener may name a target that is not bound yet.
        return false;
    }
}
