/*
 * Base for naming and directory providers: subclasses supply getLocalName and override the f_ flat
 * operations, and the rest of the class supplies the shared machinery around them.
 * NamingExceptions are built from the continuation that getContinuation reads from the
 * environment's CannotProceedException, and getCannotProceedException builds a new one when
 * resolution must pass to a next naming system, which the nns_ methods then follow through
 * NamingManager or DirectoryManager. Permission checks go through an IAuthAgent taken from the
 * environment. Schema class and attribute definitions are read from the schema context and cached
 * in two static maps that schemaValidateAttributes and schemaSimpleAttributeType consult. Events
 * go through an EventManagerHandle that is created on first use and handed on to contexts built
 * from this one; close removes this context's listeners only when addPollingListener has succeeded
 * on it.
 */
package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.auth.IPermissiveAuthAgent;
import com.jalnotor.jndi.auth.PermissiveAuthAgent;
import com.jalnotor.jndi.auth.RestrictivePolicy;
import com.jalnotor.jndi.eventmanager.EventManagerHandle;
import com.jalnotor.jndi.extensions.AttributeWithSyntax;
import com.jalnotor.jndi.extensions.ContextNameResolver;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.provider.schema.InitialSchemaContext;
import com.jalnotor.jndi.provider.schema.InitialSchemaContextFactory;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttribute;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.spi.DirectoryManager;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;

/**
 * This class wraps the java.naming.Context interface to enable you to implement
 * your own provider quickly and easily.
 */
public abstract class ToolkitContext extends BaseContext implements ContextNameResolver {


    /**
     * Constants
     */
    public static final String SCHEMA_LOCATION = "java.naming.schema.location";
    /**
     * Environment key naming a schema factory; when it is set, getDefaultSchema builds the schema
     * from that factory and never looks up SCHEMA_LOCATION.
     */
    public static final String SCHEMA_FACTORY = "java.naming.schema.factory.initial";

    /**
     * Null until eventManager() first runs, unless the constructor copies it from another context;
     * contexts that share this reference fire into and flush the same queue.
     */
    private EventManagerHandle eventmanager;

    /**
     * Returns the handle for this namespace's event queue
     */
    protected EventManagerHandle eventManager() throws NamingException {
        // Created lazily and keyed by getNameSpaceID(), so a context that never fires or listens
        // never builds a handle.
        if (eventmanager == null) {
            eventmanager = new EventManagerHandle(getNameSpaceID());
        }
        return eventmanager;
    }

    /**
     * Constants
     */
    public static final String UNKNOWN_MIME_TYPE = "application/x-unknown";
    public static final String MIME_TYPE_PREFIX_PROP = "mime.prefix";
    public static final String MIME_TYPE_PREFIX_DEFAULT = "x-jndi";


    ///// **constructors**
    /**
     * Constructor that creates itself from another <CODE>ToolkitContext</CODE>, sharing its
     * event manager and default schema.
     *
     * @param context <CODE>ToolkitContext</CODE> containing the properties of this context.
     */
    public ToolkitContext(ToolkitContext context) throws NamingException {
        // The event handle and default schema are copied by reference, so events fired through the
        // copy reach listeners registered on the original and the schema is not looked up again.
        super(context);
        eventmanager = context.eventmanager;
        defaultSchema = context.defaultSchema;
        // Runs last, after the superclass constructor has set up the environment that it reads and
        // writes.
        initContextNameResolver();
    }

    public ToolkitContext(Hashtable environment) throws NamingException {
        super(environment);
        initContextNameResolver();
    }

    /**
     * With a null parent both the schema and the event handle start null and are obtained lazily
     * on first use.
     */
    public ToolkitContext(Hashtable environment, ToolkitContext parent) throws NamingException {
        super(environment);
        if (parent != null) {
            defaultSchema = parent.defaultSchema;
            eventmanager = parent.eventmanager;
        }
        initContextNameResolver();
    }


    /**
     * Puts this context under "java.naming.spi.ContextNameResolver" in the environment, unless
     * some ToolkitContext is already stored there, in which case that one is left in place.
     */
    void initContextNameResolver() throws NamingException {
        // Ensure that we are ultimately the context name resolver.
        Object o = super.getEnvironment().get("java.naming.spi.ContextNameResolver");
        if (!(o instanceof ToolkitContext)) {
            super.getEnvironment().put("java.naming.spi.ContextNameResolver", this);
        }
    }


    /**
     * Name of this context relative to the namespace root; getFullName, getBaseName,
     * getResolvedName, getNameInNamespace and the lazy name-class pairs all build on it.
     */
    public abstract Name getLocalName();

    //get the Name relative to the root of the namespace.
    // A host under the DNS namespace identifier (".../_dns/<host>") is named by its host name, as
    // the DNS provider's own contexts are.

    public String getNameInNamespace() throws NamingException {
        // Example: a local name of "corp/_dns/srv1" gives "srv1", while "corp/srv1" gives the
        // whole string "corp/srv1"; a one-component name is never treated as a DNS host.
        Name n = getLocalName();
        if (n.size() > 1 && "_dns".equals(n.get(n.size() - 2))) {
            return n.get(n.size() - 1);
        }
        return n.toString();
    }

    /**
     * Name stored in exceptions built by namingException and cannotProceed; it defaults to the
     * local name and subclasses may override it.
     */
    protected Name getExceptionResolvedName() throws NamingException {
        return getLocalName();
    }

    /**
     * Last component of the local name, or "" when isEmpty reports the local name empty.
     */
    public String getBaseName() {
        Name n = getLocalName();
        if (isEmpty(n)) {
            return "";
        } else {
            return n.get(n.size() - 1);
        }
    }

    /**
     * Null gives null, an empty name gives a copy of the local name, and a FlatName contributes
     * only its first component. Any other name is appended whole, so with local name "a/b" the
     * name "c/d" gives "a/b/c/d".
     */
    public Name getFullName(Name name) throws NamingException {

        if (name == null) {
            return null;
        }

        // Cloned because add and addAll change the Name they are called on, and the local name
        // must not change.
        Name result = (Name)getLocalName().clone();

        if (isEmpty(name)) {
            return result;
        }

        if (name instanceof FlatName) {
            return result.add(name.get(0));
        }

        return result.addAll(name);
    }

    // ContextNameResolver

    public final Name getResolvedName(Context ctx) throws NamingException {

        // A context asked about itself answers with its local name. Any other ContextNameResolver
        // is asked about itself, which sends a ToolkitContext straight to that first branch.
        if (ctx == this) {
            return getLocalName();
        }

        if (ctx instanceof ContextNameResolver) {
            return ((ContextNameResolver)ctx).getResolvedName(ctx);
        }

        throw new OperationNotSupportedException(
                "The supplied context is wrong: " + ctx.getClass());
    }


    /**
     * Helper Methods
     */


    protected final CannotProceedException getCannotProceedException(
            final Object obj, Name resolveName, Name remName, Name remNewName)
            throws NamingException {

        Object refObj;

        // A Reference is passed on as is. Any other object is wrapped in a Reference with an "nns"
        // address whose content is the object, and getResolvedObj later unwraps that address.
        if (obj instanceof Reference) {
            refObj = obj;
        } else {
            final RefAddr addr = new RefAddr("nns") {
                private static final long serialVersionUID = 0L;

                public Object getContent() {
                    return obj;
                }
            };
            refObj = new Reference(obj.getClass().getName(), addr);
        }

        // Makes the resolved name end in an empty component, which marks the boundary to the next
        // naming system: "x/y" becomes "x/y/", while "x/y/" stays as it is. The clone keeps the
        // caller's Name unchanged.
        if (resolveName.isEmpty() || resolveName.get(resolveName.size() - 1).length() > 0) {
            resolveName = (Name)resolveName.clone();
            resolveName.add("");
        }

        // Drops a leading empty component so the separator is not counted twice: a remaining name
        // "/z" becomes "z". The new name of a rename gets the same treatment.
        if (!remName.isEmpty() && remName.get(0).length() == 0) {
            remName = remName.getSuffix(1);
        }
        if (remNewName != null && !remNewName.isEmpty()
                && remNewName.get(0).length() == 0) {
            remNewName = remNewName.getSuffix(1);
        }

        CannotProceedException cpe = new CannotProceedException();
        // The resolved name is the full name from the namespace root, while the alternate name is
        // relative to this context and is paired with this context as its alternate context.
        cpe.setResolvedName(getFullName(resolveName));
        cpe.setRemainingName(remName);
        cpe.setRemainingNewName(remNewName);
        // A cloned environment is stored, so changes made through the continuation do not write
        // into this context's table.
        cpe.setEnvironment((Hashtable)getEnvironment().clone());
        cpe.setResolvedObj(refObj);
        cpe.setAltName(resolveName);
        cpe.setAltNameCtx(this);
        return cpe;
    }

    /**
     * Delegates with no operation text.
     */
    protected NamingException operationNotSupported(Name name)
            throws NamingException {

        return operationNotSupported(name, null);
    }

    /**
     * This method returns an OperationNotSupportedException with
     * the continuation as the CannotProceedException read from the environment.
     */

    protected NamingException operationNotSupported(Name name, String op)
            throws NamingException {

        // Passes null as the continuation, so the exception carries the continuation read from the
        // environment, with op as its text.
        return namingException(
                OperationNotSupportedException.class, op, null);
    }

    /**
     * this method reads the continuation from the environment
     */

    public Continuation getContinuation() throws NamingException {
        // Wraps whatever CannotProceedException is stored under
        // "java.naming.spi.CannotProceedException"; when there is no such entry, null is wrapped.
        return new SimpleContinuation(
                (CannotProceedException)getEnvironment().get(
                        "java.naming.spi.CannotProceedException"));

    }

    /**
     * Creates a new NamingException of the type cls with the specified cont.
     */

    protected final NamingException namingException(
            Class cls,
            Continuation cont) throws NamingException {
        // The cast picks the String overload; a bare null would match both the String and the
        // Throwable three-argument overloads and could not compile.
        return namingException(cls, (String)null, cont);

    }

    /**
     * Creates a new NamingException of the type cls with the specified e and
     * the continuation as the CannotProceedException read from the
     * environment.
     */

    protected final NamingException namingException(
            Class cls,
            Throwable e,
            Continuation cont) throws NamingException {
        // Builds the exception first and then records e as its root cause.
        NamingException ex = namingException(cls, cont);
        ex.setRootCause(e);
        return ex;
    }

    /**
     * Creates a new NamingException of the type cls.
     */
    protected final NamingException namingException(
            Class cls,
            String op,
            Continuation cont) throws NamingException {
        // A null continuation falls back to the one in the environment. The finished exception
        // names this context as its resolved object so that a catcher can go on from here.
        if (cont == null) {
            cont = getContinuation();
        }
        NamingException ex =
                cont.getSimpleException(cls, op, getExceptionResolvedName(), null);
        ex.setResolvedObj(this);
        return ex;
    }

    /**
     * Creates a new NamingException.
     */
    protected final NamingException namingException(
            Class cls,
            String op,
            Throwable e,
            Continuation cont) throws NamingException {
        NamingException ex = namingException(cls, op, cont);
        ex.setRootCause(e);
        return ex;
    }

    /**
     * Creates a new NameNotFoundException.
     */
    protected final NamingException nameNotFound(Name name, Continuation cont)
            throws NamingException {
        // When a name is given, its string becomes the operation text of the exception; when it is
        // null, the exception has no text.
        if (name == null) {
            return namingException(NameNotFoundException.class, cont);
        } else {
            return namingException(NameNotFoundException.class,
                                   name.toString(),
                                   cont);
        }
    }

    /**
     * Creates a new NameNotFoundException.
     */
    protected final NamingException nameNotFound(Name name,
                                                 Exception e,
                                                 Continuation cont)
            throws NamingException {
        if (name == null) {
            return namingException(NameNotFoundException.class, e, cont);
        } else {
            return namingException(NameNotFoundException.class,
                                   name.toString(),
                                   e,
                                   cont);
        }
    }

    /**
     * Creates a new CannotProceedException with the continuation as
     * the CannotProceedException read from the environment.
     */
    protected final NamingException cannotProceed(Continuation cont)
            throws NamingException {
        // Unlike namingException, this does not fall back to the environment or set a resolved
        // object, so cont must be non-null here.
        return cont.getSimpleException(CannotProceedException.class,
                                       null,
                                       getExceptionResolvedName(),
                                       null);
    }

    /**
     * This returns any resolved object from the enviroment.
     */

    public Object getResolvedObj() throws NamingException {
        // Reverses the wrapping done in getCannotProceedException. No continuation exception gives
        // null, and a non-Reference object is returned as is. A Reference without an "nns" address
        // is also returned as is; otherwise the address content is returned.
        CannotProceedException cpe =
                getContinuation().getCannotProceedException();
        if (cpe == null) {
            return null;
        }
        Object obj = cpe.getResolvedObj();
        if (!(obj instanceof Reference)) {
            return obj;
        }

        RefAddr addr = ((Reference)obj).get("nns");
        if (addr == null) {
            return obj;
        }

        return addr.getContent();
    }

    /**
     * this returns the environment for the actual InitialFederationContext and should be
     * supplied with an environment constructed from the environment used to get the
     * locator object.
     */
    private Hashtable getInitialFederationContextEnv(Hashtable locatorEnv)
            throws NamingException {
        // The federation factory is looked up first in the locator environment and then in this
        // context's environment; if neither has it, NoInitialContextException is thrown.
        String iff =
                (String)locatorEnv.get(
                        "java.naming.federation.factory.initial");
        if (iff == null) {
            iff = (String)getEnvironment().get(
                    "java.naming.federation.factory.initial");
        }
        if (iff == null) {
            throw new NoInitialContextException(
                    "Property not found: java.naming.federation.factory.initial");
        }
        // note - currently only doing a shallow clone
        Hashtable env = (Hashtable)locatorEnv.clone();
        // Setting the standard initial factory key makes InitialContext use the federation
        // factory. The clone is shallow, so values are shared with locatorEnv.
        env.put("java.naming.factory.initial", iff);
        return env;
    }

    /**
     * This returns the actual InitialFederationContext.
     */
    public Context getInitialFederationContext(Hashtable locatorEnv)
            throws NamingException {
        // The caller owns the returned context and should close it, as getDefaultSchema does with
        // the one it obtains.
        return new InitialContext(getInitialFederationContextEnv(locatorEnv));
    }

    /**
     * This returns the actual InitialFederationDirContext.
     */
    public DirContext getInitialFederationDirContext(Hashtable locatorEnv)
            throws NamingException {
        return new InitialDirContext(getInitialFederationContextEnv(locatorEnv));
    }

    /**
     * Get the enviroment for the continuation context. Normaly this should be
     * the same enviroment as this context has.
     */
    protected Hashtable getContinuationEnvironment(Continuation c)
            throws NamingException {
        // Hook that returns this context's own environment unless a subclass overrides it.
        return getEnvironment();
    }

    /**
     * Methods for authorisation
     */

    /**
     * Get an IAuthAgent. If no speciffied get the permissive one which gives
     * all access.
     */
    protected final IAuthAgent getAuthAgent() throws NamingException {
        // An absent agent gives the shared PermissiveAuthAgent; a value of any other type under
        // this key fails the cast with ClassCastException.
        IAuthAgent a = (IAuthAgent)getEnvironment().get(
                "java.naming.auth.agent");
        if (a == null) {
            a = PermissiveAuthAgent.PERMISSIVE_AGENT;
        }
        return a;
    }

    /**
     * Get an IAuthPolicy by default the restricive policy is returned.
     */
    protected IAuthPolicy getAuthPolicy()
            throws NamingException {
        // Hook whose result is passed to IAuthAgent.mayPerform; subclasses override it to choose
        // another policy.
        return RestrictivePolicy.RESTRICTIVE_POLICY;
    }

    /**
     * Get an ILazyNameClassPair for old names
     */
    protected ILazyNameClassPair getOldLazyNameClassPair(final Name name,
            final Object obj, final Attributes attributes)
            throws NamingException {
        // Hook for the pair that describes the object before the operation; by default it is the
        // simple lazy pair.
        return getSimpleLazyNameClassPair(name, obj, attributes);
    }

    /**
     * Get an ILazyNameClassPair for new names
     */
    protected ILazyNameClassPair getNewLazyNameClassPair(final Name name,
            final Object obj, final Attributes attributes)
            throws NamingException {
        // Hook for the pair that describes the object after the operation; by default it is the
        // simple lazy pair.
        return getSimpleLazyNameClassPair(name, obj, attributes);
    }

    protected final ILazyNameClassPair getSimpleLazyNameClassPair(Name name,
            Object obj, Attributes attributes) throws NamingException {
        // A null object under an empty name means this context itself, so the pair describes this
        // context instead of holding no object.
        if (obj == null && isEmpty(name)) {
            obj = this;
        }
        return new SimpleLazyNameClassPair(getFullName(name), obj, attributes);
    }

    /**
     * Check permission on an IAuthAgent which is got form the environment by
     * the method getAuthAgent(). This method is expencive to use, so you can
     * overwride it and make your own optimalisations.
     */
    public void checkPermission(int right,
                                Name oldName,
                                Object oldObj,
                                Attributes oldAttributes,
                                Name newName,
                                Object newObj,
                                Attributes newAttributes,
                                Continuation cont) throws NamingException {
        // A permissive agent returns at once, before any lazy pair is built; pairs are built only
        // for sides whose name is non-null.
        IAuthAgent a = getAuthAgent();
        if (a instanceof IPermissiveAuthAgent) {
            return;
        }
        if (a.mayPerform(right,
                         oldName == null ? (ILazyNameClassPair)null
                         : getOldLazyNameClassPair(oldName, oldObj, oldAttributes),
                         newName == null ? (ILazyNameClassPair)null
                         : getNewLazyNameClassPair(newName, newObj, newAttributes),
                         getAuthPolicy(),
                         getEnvironment())) {
            return;
        } else {
            // Refusal throws NoPermissionException with the agent in its text and cont, or the
            // environment continuation when cont is null.
            throw namingException(NoPermissionException.class, "Agent=" + a,
                                  cont);
        }
    }

    /**
     * Check read permission.
     */
    protected void checkLocalReadPermission(Continuation cont)
            throws NamingException {
        // Checks right 1 on this context under the empty name, with no new side.
        checkPermission(1, EMPTY_NAME, this, null, null, null,
                        null, cont);
    }

    /**
     * One empty CompositeName shared by all instances, used when the subject is this context
     * itself.
     */
    private static Name EMPTY_NAME = new CompositeName();


    /** superclass overrides
     * Retrieves the name parser for the named context.  Convience method that defaults
     * to this name parser.
     *
     * @param name Name of context whose name parser is desired.
     * @return Name parser for querying namespace
     */
    public NameParser getNameParser(String name) throws NamingException {
        // The empty string asks this context's own parser. Any other name is looked up, and the
        // resolved Context supplies its own parser; a non-context result gives
        // NotContextException.
        if (name.equals("")) {
            return super.getNameParser(name);
        }
        Object obj = lookup(name);
        if (obj instanceof Context) {
            return ((Context)obj).getNameParser("");
        }
        throw namingException(NotContextException.class, null);
    }

    /**
     * Retrieves the name parser for the named context.  Convience method that defaults
     * to this name parser.
     *
     * @param name Name of context whose name parser is desired.
     * @return Name parser for querying namespace
     */
    public NameParser getNameParser(Name name) throws NamingException {
        // Same rules as the String form, with isEmpty standing in for the empty-string test.
        if (isEmpty(name)) {
            return super.getNameParser(name);
        }
        Object obj = lookup(name);
        if (obj instanceof Context) {
            return ((Context)obj).getNameParser("");
        }
        throw namingException(NotContextException.class, null);
    }


    // Schema methods given a schemaname return the name of the schemaDirContext
    protected final String getDefaultSchemaName() throws NamingException {
        // Returns null when SCHEMA_LOCATION is not in the environment, and getDefaultSchema then
        // returns null.
        return (String)getEnvironment().get(SCHEMA_LOCATION);
    }

    /**
     * Cached schema: an InitialSchemaContext is returned directly, while any other DirContext is
     * kept as a root on which lookup("") runs at each call.
     */
    private DirContext defaultSchema;
    /**
     * Set only after addPollingListener has registered a listener; close and
     * removeAllListenersToNameSpace clear it.
     */
    private boolean mayHaveListeners;
    /**
     * One standard factory shared by all instances; its class name is compared with the
     * SCHEMA_FACTORY setting.
     */
    static InitialSchemaContextFactory standardSchemaFactory
            = new InitialSchemaContextFactory();
    static String standardSchemaFactoryName
            = standardSchemaFactory.getClass().getName();

    // Default schema method.
    protected final DirContext getDefaultSchema() throws NamingException {
        // Resolution order: cached schema; SCHEMA_FACTORY equal to the standard factory name; any
        // other SCHEMA_FACTORY name; SCHEMA_LOCATION through the federation context. When the
        // factory branches have set the cache, the recursive call returns from one of these first
        // two branches.
        if (defaultSchema instanceof InitialSchemaContext) {
            return defaultSchema;
        } else if (defaultSchema != null) {
            return (DirContext)defaultSchema.lookup("");
        }

        Hashtable env = getEnvironment();
        String customFactoryName = (String)env.get(SCHEMA_FACTORY);
        if (customFactoryName != null
                && customFactoryName.equals(standardSchemaFactoryName)) {
            defaultSchema
                    = (DirContext)standardSchemaFactory.getInitialContext(env);
            return getDefaultSchema();
        } else if (customFactoryName != null) {
            // A clone of the environment gets the custom factory as its initial factory, so this
            // context's own table keeps its settings.
            Hashtable env2 = (Hashtable)env.clone();
            System.err.println("CLONING IN getDefaultSchema()");
            env2.put("java.naming.factory.initial", customFactoryName);
            defaultSchema = (DirContext)(new InitialDirContext(env2)).lookup("");
            return getDefaultSchema();
        }

        String schemaspace;
        if ((schemaspace = getDefaultSchemaName()) == null) {
            return null;
        }
        // The federation context is closed in the finally block, even when the lookup throws.
        Context ctx = getInitialFederationContext(getEnvironment());
        Object obj;
        try {
            obj = ctx.lookup(schemaspace);
        } finally {
            ctx.close();
        }
        // Only a DirContext is accepted and cached; anything else gives NotContextException.
        if (obj instanceof DirContext) {
            defaultSchema = (DirContext)obj;
            return (DirContext)defaultSchema.lookup("");
        } else {
            throw namingException(NotContextException.class, null);
        }
    }


    /**
     * This method returns flags describing how an attribute is used by the schema.
     */
    protected final int schemaSimpleAttributeType(Attribute objectclass,
            Attribute attr,
            Attribute propertyattr,
            List aliasnames) {
        // Starts at 8 and adds flag bits: objectclass returns 8|0x10|0x20 at once, an unknown or
        // alias definition gives 8|2, and a syntax mismatch gives 8|1. Single-valued adds 4 and
        // NO-USER-MODIFICATION adds 0x30. For example, a single-valued attribute in some class's
        // MUST list gives 8|4|0x10, which is 28.
        int errflags;
        try {
            errflags = 8; // init to no errors
            String attname = attr.getID();

            if (attname.equalsIgnoreCase(ISchemaConstants.LCOBJECTCLASS)) {
                return errflags | 0x10 | 0x20;
            }

            // The cache is keyed by the attribute ID exactly as given, so IDs that differ only in
            // case are looked up and cached separately.
            AttributeDefinition attDefs = sm_AttDefs.get(attname);

            if (attDefs == null) {
                DirContext attddirctx = getAttributeDefinitions(null);
                try {
                    // getAttributeDefs throws for alias definitions as well as for missing ones,
                    // so both end up as 8|2.
                    attDefs = getAttributeDefs(attname, attddirctx);
                } catch (NamingException nne) {
                    return errflags | 2;
                }
            }

            if (!schemaCheckSyntax(attr, attDefs)) {
                errflags |= 1;
                return errflags;
            }
            if (attDefs.m_singleValued) {
                errflags |= 4;
            }
            if (attDefs.m_noUserModification) {
                errflags |= 0x20 | 0x10;
            }

            // Membership is checked only when an objectclass attribute is given. A name listed in
            // aliasnames counts as allowed without checking any class; the test uses the
            // lowercased definition name.
            if (objectclass != null) {
                DirContext classdirctx = null;
                boolean alias = false;
                if (aliasnames != null) {
                    if (aliasnames.contains(attDefs.m_name.toLowerCase())) {
                        alias = true;
                    }
                }
                NamingEnumeration oclist = objectclass.getAll();
                ClassDefinition classDefs;
                // found once any object class lists the attribute as must or may
                while (!alias && oclist.hasMore()) {
                    String objclass = (String)oclist.next();
                    if ((classDefs = sm_ClassDefs.get(objclass)) == null) {
                        // The class definition context is looked up on the first cache miss and
                        // reused for the rest of the classes.
                        classdirctx = getClassDefinitions(classdirctx);
                        classDefs = getClassDefs(objclass, classdirctx);
                    }
                    // A MUST entry adds 0x10 and stops the scan, while a MAY entry stops it with
                    // no flag. If no class lists the name, 1 is added.
                    if (classDefs.m_must.contains(attDefs.m_name)) {
                        errflags |= 0x10;
                        alias = true;
                        break;
                    }
                    if (classDefs.m_may.contains(attDefs.m_name)) {
                        alias = true;
                        break;
                    }
                }
                if (!alias) {
                    errflags |= 1;
                }
            }

            return errflags;
        } catch (NamingException ne) {
        }

        // Any other NamingException gives plain 2, without the 8 that the other results carry.
        return 2;
    }


    /**
     * This method validates attributes, adds the ancestors of objectclass to the
     * attributes, and checks the structure of the tree.
     */
    protected void schemaValidateAttributes(Attributes attributes,
            DirContext schemaCtx,
            DirContext classdirctx,
            DirContext attddirctx,
            Continuation cont)
                    throws NamingException {
        // Calls the full form without the objectclass check, so attributes with no values are
        // dropped.
        schemaValidateAttributes(attributes, schemaCtx, classdirctx, attddirctx,
                                 cont, false);
    }

    /**
     * This method validates attributes, adds the ancestors of objectclass to the
     * attributes, and checks the structure of the tree.
     */
    protected void schemaValidateAttributes(Attributes attributes,
            DirContext schemaCtx,
            DirContext classdirctx,
            DirContext attddirctx,
            Continuation cont,
            boolean objectclasscheck) throws NamingException {
        // With no schema context given, the one from getSchema("") is used.
        if (schemaCtx == null) {
            schemaCtx = getSchema("");
        }
        // Iterates over a clone because the loop can remove entries from attributes.
        NamingEnumeration ne = ((Attributes)attributes.clone()).getAll();
        while (ne.hasMore()) {
            Attribute attr = (Attribute)ne.next();
            String attID = attr.getID();
            AttributeDefinition attdefs = sm_AttDefs.get(attID);
            // A missing definition and an alias both surface here. The alias exception is itself a
            // NamingException, so the outer catch also wraps it, and the caller sees "Not found in
            // schema" with the alias exception as the root cause.
            try {
                if (attdefs == null) {
                    attddirctx = getAttributeDefinitions(attddirctx);
                    try {
                        attdefs = getAttributeDefs(attID, attddirctx);
                    } catch (NamingException nne) {
                        throw namingException(InvalidAttributesException.class,
                                "Attribute aliases not permitted: " + attID,
                                cont);
                    }
                }
            } catch (NamingException ne2) {
                throw namingException(InvalidAttributesException.class,
                        "Not found in schema: " +
                        attr.toString(),
                        ne2,
                        cont);
            }
            // Attributes with no values are removed from the caller's set unless objectclasscheck
            // is true. In that case they go on to the checks below, and a single-valued one with
            // no values fails at the size test.
            if (attr.size() == 0 && !objectclasscheck) {
                attributes.remove(attID);
                continue;
            }
            if (!schemaCheckSyntax(attr, attdefs)) {
                throw namingException(InvalidAttributeValueException.class,
                        "Syntax violation: " +
                        attr.toString(),
                        cont);
            }
            // Exactly one value is required when the definition is single-valued; both zero and
            // two values throw.
            if (attr.size() != 1 && attdefs.m_singleValued) {
                throw namingException(InvalidAttributesException.class,
                        "Attribute is single-valued: " +
                        attr.toString(),
                        cont);
            }
        }
        // An objectclass attribute is required. It is wrapped as a SchemaBasedAttribute over
        // schemaCtx unless it already is an AttributeWithSyntax.
        Attribute occlasses = attributes.get(ISchemaConstants.LCOBJECTCLASS);
        if (occlasses == null) {
            throw namingException(InvalidAttributesException.class,
                                  "No objectclass attribute:" + attributes,
                                  cont);
        }
        if (!(occlasses instanceof AttributeWithSyntax)) {
            occlasses = SchemaBasedAttribute.newInstance(occlasses, schemaCtx);
        }
        // mayattributes loses every attribute that a leaf class names in MUST or MAY, and whatever
        // is left is refused. allsupers gains every superior, allLeaves loses every class that is
        // some listed class's superior, and superMapping maps each lowercased superior to the
        // listed classes under it.
        Attributes mayattributes = (Attributes)attributes.clone();
        Attribute allsupers = (Attribute)occlasses.clone();
        Attribute allLeaves = (Attribute)occlasses.clone();
        HashMap superMapping = new HashMap();

        NamingEnumeration oce = occlasses.getAll();
        String clas;
        while (oce.hasMore()) {
            clas = (String)oce.next();
            ClassDefinition cdef = sm_ClassDefs.get(clas);
            if (cdef == null) {
                try {
                    classdirctx = getClassDefinitions(classdirctx);
                    cdef = getClassDefs(clas, classdirctx);
                } catch (NamingException ne1) {
                    throw namingException(InvalidAttributesException.class,
                            "Bad objectclass: " + clas,
                            cont);
                }
            }
            // A class without a single SUP value adds no superior, so on its own it never reaches
            // "top".
            if (cdef.m_sup == null) {
                continue;
            }
            // Superiors are lowercased before they are used as map keys and before the contains
            // and remove calls.
            String sup = cdef.m_sup.toLowerCase();
            allLeaves.remove(sup);
            ArrayList l = (ArrayList)superMapping.get(sup);
            if (l == null) {
                l = new ArrayList();
            }
            l.add(clas);
            superMapping.put(sup, l);
            // Walks up the superior chain, stopping at a class already in allsupers or at one with
            // no SUP. Every level records the starting class. Example: objectclass {a, b}, where a
            // and b both have SUP top, leads to top mapping to [a, b].
            while (!allsupers.contains(sup)) {
                allsupers.add(sup);
                cdef = sm_ClassDefs.get(sup);
                if (cdef == null) {
                    try {
                        classdirctx = getClassDefinitions(classdirctx);
                        cdef = getClassDefs(sup, classdirctx);
                    } catch (NamingException ne1) {
                        throw namingException(InvalidAttributesException.class,
                                "Bad objectclass: " + sup,
                                cont);
                    }
                }
                if (cdef.m_sup != null) {
                    sup = cdef.m_sup.toLowerCase();
                } else {
                    break;
                }
                // add class to mapping structure
                l = (ArrayList)superMapping.get(sup);
                if (l == null) {
                    l = new ArrayList();
                }
                l.add(clas);
                superMapping.put(sup, l);
            }
        }
        // test to see if structurally valid - only one parent per class
        ArrayList l = (ArrayList)superMapping.get("top");
        if (l == null) {
            throw namingException(InvalidAttributesException.class,
                                  "Bad objectclass attribute: must contain one structural class.",
                                  cont);
        }
        // Walks down from "top" and requires exactly one class at each level. In the {a, b}
        // example the list for top has two entries and the loop throws; for {person} with SUP top,
        // top maps to [person], the map has no entry for "person", and the loop ends.
        while (l != null) {
            if (l.size() != 1) {
                throw namingException(InvalidAttributesException.class,
                        "Bad objectclass attribute: must contain only one structural class.",
                        cont);
            }
            l = (ArrayList)superMapping.get(l.get(0)); // list of classes having that class as superior
        }
        // The objectclass attribute is replaced by one that also holds every superior found above.
        attributes.put(allsupers);
        ClassDefinition cdef;
        // Only leaf classes are checked: each MUST attribute has to be present, and both MUST and
        // MAY names are struck from mayattributes.
        oce = allLeaves.getAll();
        while (oce.hasMore()) {
            clas = (String)oce.next();
            cdef = sm_ClassDefs.get(clas);
            if (cdef == null) {
                classdirctx = getClassDefinitions(classdirctx);
                cdef = getClassDefs(clas, classdirctx);
            }
            Iterator it = cdef.m_must.iterator();
            while (it.hasNext()) {
                String at = (String)it.next();
                mayattributes.remove(at);
                if (attributes.get(at) == null) {
                    throw namingException(InvalidAttributesException.class,
                            "Missing attribute: " + at, cont);
                }
            }
            it = cdef.m_may.iterator();
            while (it.hasNext()) {
                String at = (String)it.next();
                mayattributes.remove(at);
            }
        }
        // Anything left was named by no leaf class, and objectclass itself is in this copy too, so
        // a leaf must list it in MUST or MAY for validation to pass.
        if (mayattributes.size() > 0) {
            throw namingException(InvalidAttributesException.class,
                    "Attributes not part of object definition: " +
                    mayattributes, cont);
        }
    }

    /**
     * An empty or absent SYNTAX value passes every attribute. Otherwise each value must be an
     * instance of one of the classes that Schema.syntaxToClass gives; the check stops at the first
     * value that fails, and an attribute with no values passes.
     */
    private boolean schemaCheckSyntax(Attribute attr,
                                      AttributeDefinition attdefs)
            throws NamingException {
        boolean b = true; // alright
        if (attdefs.m_oid != null && attdefs.m_oid.length() > 0) {
            Class[] cls = Schema.syntaxToClass(attdefs.m_oid);
            NamingEnumeration ne = attr.getAll();
            while (b && ne.hasMore()) {
                b = false;
                Object val = ne.next();
                for (int i = 0; i < cls.length; i++) {
                    if (cls[i].isInstance(val)) {
                        b = true;
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * This method flushes the pending event queue.
     */
    public void flushEvents(NamingListener nl)
            throws NamingException {
        // A null listener flushes the whole queue; a non-null one flushes only that listener's
        // events.
        if (nl == null) {
            eventManager().flushEventQueue();
        } else {
            eventManager().flushEventQueue(nl);
        }
    }

    /**
     * Adds a listener without a polling interval.
     */
    protected void addListener(Name name,
                               String filter,
                               Object[] filterargs,
                               SearchControls controls,
                               NamingListener l,
                               Continuation cont)
            throws NamingException {
        // A polling interval of -1 is passed on to addPollingListener.
        addPollingListener(name, filter, filterargs, controls, l, -1, cont);
    }

    protected void addPollingListener(Name name,
                                      String filter,
                                      Object[] filterargs,
                                      SearchControls controls,
                                      NamingListener l,
                                      long l1,
                                      Continuation cont)
            throws NamingException {
        // Requires right 16 on the name before registering. The permission check uses a null
        // continuation, so a refusal carries the environment continuation, not cont.
        checkPermission(16, name, null, null, null, null, null,
                        null);
        try {
            if (controls == null) {
                // A null controls argument becomes a default SearchControls before it is handed to
                // the event manager.
                controls = new SearchControls();
            }
            // Registers the full name, this context as owner, the relative name, the filter with
            // its evaluator from newEvalFilter, the parser and the polling interval.
            eventManager().addListener(
                    getFullName(name),
                    this,
                    name,
                    filter,
                    filterargs,
                    controls,
                    getNameParser(""),
                    newEvalFilter(filter, filterargs),
                    l,
                    l1);
            // Set only after the registration succeeds, so a failed add does not make close call
            // the event manager.
            mayHaveListeners = true;
        } catch (NamingException exc) {
            throw exc;
        }
    }

    /**
     * REMOVE A NAMING LISTENER FROM THIS NAMESPACE.
     *
     * @param l Listener to remove.
     */
    public void removeNamingListener(NamingListener l)
            throws NamingException {
        removeListener(l);
    }

    /**
     * REMOVE A NAMING LISTENER FROM THIS NAMESPACE.
     *
     * @param l Listener to remove.
     */
    protected void removeListener(NamingListener l)
            throws NamingException {
        // A null listener is ignored and never reaches the event manager.
        if (l == null) {
            return;
        }
        eventManager().removeListener(this, l);
    }


    /** Remove all listeners
     *
     */
    protected void removeAllListenersToNameSpace()
            throws NamingException {
        // Clears the whole handle, which may also hold listeners of other contexts that share it,
        // and then clears this context's flag.
        eventManager().removeAllListeners();
        mayHaveListeners = false;
    }

    /**
     * Close this context.
     */
    public void close()
            throws NamingException {
        // Removes only the listeners registered with this context as owner, and only when
        // addPollingListener has succeeded on it, before the superclass closes.
        if (mayHaveListeners) {
            eventManager().removeListeners(this);
            mayHaveListeners = false;
        }
        super.close();
    }

    /**
     * This method fires an event to the event queue.
     */

    protected void fireEvent(NamingEvent evt) throws NamingException {
        eventManager().fireEvent(evt);
    }

    /**
     * Default for changeID
     */
    protected Long defaultChangeID() {
        // The current time in milliseconds serves as the change ID.
        return new Long(System.currentTimeMillis());
    }

    /**
     * Determines silent operation
     */
    protected boolean silentOperation() {
        // True only when the "useSilentOperations" property is set to true; an absent property
        // counts as false.
        Boolean b = getPropertyBoolean("useSilentOperations");
        return (b != null) && b.booleanValue();
    }

    /**
     * Change ID if non-silent operation
     */
    public Long changeID() {
        // Silent operations give a null change ID; otherwise a timestamp from defaultChangeID is
        // returned.
        return (silentOperation()) ? null : defaultChangeID();
    }

    /**
     * FIRE AN ADD EVENT TO ANY LISTENERS REGISTERED TO THIS TARGET.
     *
     * @param name Either the full name or the subpart of the full name which
     * includes all pieces up to and including the added name.
     * @param obj (Optional) Object added.
     * @param attributes (Optional) Attributes of object added.
     * @param changeInfo (Optional) Event arguement.
     */
    protected void fireObjectAddedEvent(
            Name name,
            Object obj,
            Attributes attributes,
            Object changeInfo) throws NamingException {

        SearchControls sc = null;
        CompositeName fullname = CompositeNameParser.compositeName(getFullName(name));

        // When both the object and its attributes are supplied, the event is fired without asking
        // the event manager. Otherwise a null answer means no listener wants it, and the method
        // returns before any lookup.
        if ((obj == null) || (attributes == null)) {
            sc = eventManager().isEventRequired(null, fullname);
            if (sc == null) {
                return;
            }
        }

        // The object is looked up only if a listener asked for objects to be returned.
        if ((obj == null) && sc.getReturningObjFlag()) {
            obj = lookup(name);
        }
        // A null list of returning attributes means all attributes and an empty array means none,
        // so attributes are fetched only in the first case or when the array is non-empty.
        if ((attributes == null)
                && ((sc.getReturningAttributes() == null)
                || (sc.getReturningAttributes().length > 0))) {
            // Attributes come from the DirContext itself, or from an Attributisable object
            // restricted to the requested IDs, or else from this context's getAttributes on the
            // name.
            if (obj instanceof DirContext) {
                attributes = ((DirContext)obj).getAttributes("");
            } else if (obj instanceof Attributisable) {
                attributes =
                        ((Attributisable)obj).toAttributes(
                                sc.getReturningAttributes());
            } else {
                attributes = getAttributes(name);
            }
        }

        String nameString = fullname.toString();

        Binding b;
        // With attributes the binding is a SearchResult; without them it is a plain Binding. The
        // added binding goes in the event's new-binding slot and the old slot is null.
        b = (attributes == null) ? new Binding(nameString, obj)
        : new SearchResult(nameString, obj, attributes);

        NamingEvent evt =
                new NamingEvent(this,
                                NamingEvent.OBJECT_ADDED,
                                b,
                                null,
                                changeInfo);

        fireEvent(evt);
    }

    protected void fireObjectRemovedEvent(
            Name name,
            Object obj,
            Attributes attributes,
            Object changeInfo) throws NamingException {
        // The full name is kept in composite form, because the string form of that name is what
        // the event carries.
        name = CompositeNameParser.compositeName(getFullName(name));

        // The event manager is asked only when the object is present and its attributes are
        // missing. A removed object cannot be looked up again, so attributes come only from the
        // object, and an object of another type leaves them null.
        if ((attributes == null) && (obj != null)) {
            SearchControls sc =
                    eventManager().isEventRequired(name, null);
            if (sc == null) {
                return;
            }
            if (obj instanceof DirContext) {
                attributes = ((DirContext)obj).getAttributes("");
            } else if (obj instanceof Attributisable) {
                attributes =
                        ((Attributisable)obj).toAttributes(
                                sc.getReturningAttributes());
            }
        }

        String oldnamestring = name.toString();

        Binding b;
        b = (attributes == null) ? new Binding(oldnamestring, obj)
        : new SearchResult(oldnamestring, obj, attributes);

        // The removed binding goes in the old-binding slot and the new slot is null.
        NamingEvent evt =
                new NamingEvent(
                        this,
                        NamingEvent.OBJECT_REMOVED,
                        null,
                        b,
                        changeInfo);

        fireEvent(evt);
    }

    protected void fireObjectChangedEvent(
            Name name,
            Object oldObj,
            Attributes oldAttributes,
            Object newObj,
            Attributes newAttributes,
            Object changeInfo)
            throws NamingException {

        SearchControls sc = null;
        CompositeName fullname = CompositeNameParser.compositeName(getFullName(name));

        if ((oldAttributes == null)
                || (newObj == null)
                || (newAttributes == null)) {
            // The same full name is passed as both the old and the new name, since the binding
            // changes in place.
            sc = eventManager().isEventRequired(fullname, fullname);
            if (sc == null) {
                return;
            }
        }

        if ((newObj == null) && sc.getReturningObjFlag()) {
            newObj = lookup(name);
        }

        // Old attributes are taken only from the old object, never from this context, because the
        // context now holds the new state.
        if ((oldAttributes == null)
                && (oldObj != null)
                && ((sc.getReturningAttributes() == null)
                || (sc.getReturningAttributes().length > 0))) {
            if (oldObj instanceof DirContext) {
                oldAttributes = ((DirContext)oldObj).getAttributes("");
            } else if (oldObj instanceof Attributisable) {
                oldAttributes =
                        ((Attributisable)oldObj).toAttributes(
                                sc.getReturningAttributes());
            }
        }

        // New attributes fall back to this context's getAttributes(name) when the new object is
        // neither a DirContext nor Attributisable.
        if ((newAttributes == null)
                && ((sc.getReturningAttributes() == null)
                || (sc.getReturningAttributes().length > 0))) {
            if (newObj instanceof DirContext) {
                newAttributes = ((DirContext)newObj).getAttributes("");
            } else if (newObj instanceof Attributisable) {
                newAttributes =
                        ((Attributisable)newObj).toAttributes(
                                sc.getReturningAttributes());
            } else {
                newAttributes = getAttributes(name);
            }
        }

        String namestring = fullname.toString();

        // Both bindings carry the same full name, each as a SearchResult when it has attributes.
        Binding oldbinding = (oldAttributes == null) ? new Binding(namestring,
                oldObj)
                                                     : new SearchResult(namestring,
                oldObj,
                oldAttributes);

        Binding newbinding = (newAttributes == null) ? new Binding(namestring,
                newObj)
                                                     : new SearchResult(namestring,
                newObj,
                newAttributes);

        NamingEvent evt =
                new NamingEvent(this,
                                NamingEvent.OBJECT_CHANGED,
                                newbinding,
                                oldbinding,
                                changeInfo);

        fireEvent(evt);
    }

    protected void fireObjectRenamedEvent(
            Name oldname,
            Object oldObj,
            Attributes oldAttributes,
            Name newname,
            Object newObj,
            Attributes newAttributes,
            Object changeInfo)
            throws NamingException {

        SearchControls sc = null;
        CompositeName oldfullname = CompositeNameParser.compositeName(getFullName(oldname));
        CompositeName newfullname = CompositeNameParser.compositeName(getFullName(newname));

        if ((oldAttributes == null)
                || (newObj == null)
                || (newAttributes == null)) {
            // Asks whether any listener covers either the old or the new full name before doing
            // any lookups.
            sc = eventManager().isEventRequired(oldfullname, newfullname);
            if (sc == null) {
                return;
            }
        }

        // Unlike the changed event, the new object is looked up whenever it is missing, whatever
        // the returning-object flag says.
        if (newObj == null) {
            newObj = lookup(newname);
        }
        if ((oldAttributes == null)
                && (oldObj != null)
                && ((sc.getReturningAttributes() == null)
                || (sc.getReturningAttributes().length > 0))) {
            if (oldObj instanceof DirContext) {
                oldAttributes = ((DirContext)oldObj).getAttributes("");
            } else if (oldObj instanceof Attributisable) {
                oldAttributes =
                        ((Attributisable)oldObj).toAttributes(
                                sc.getReturningAttributes());
            }
        }
        // New attributes are fetched whenever they are missing, whatever the returning-attributes
        // setting, and fall back to getAttributes(newname).
        if (newAttributes == null) {
            if (newObj instanceof DirContext) {
                newAttributes = ((DirContext)newObj).getAttributes("");
            } else if (newObj instanceof Attributisable) {
                newAttributes =
                        ((Attributisable)newObj).toAttributes(
                                sc.getReturningAttributes());
            } else {
                newAttributes = getAttributes(newname);
            }
        }

        String oldnamestring = oldfullname.toString();
        String newnamestring = newfullname.toString();

        Binding oldbinding =
                (oldAttributes == null) ? new Binding(oldnamestring, oldObj)
                                        : new SearchResult(oldnamestring,
                oldObj,
                oldAttributes);

        Binding newbinding =
                (newAttributes == null) ? new Binding(newnamestring, newObj)
                                        : new SearchResult(newnamestring,
                newObj,
                newAttributes);

        NamingEvent evt =
                new NamingEvent(this,
                                NamingEvent.OBJECT_RENAMED,
                                newbinding,
                                oldbinding,
                                changeInfo);

        fireEvent(evt);
    }

    /**  REPLICATION METHODS
     *
     *
     */

    public NamingEnumeration listReplicaNames()
            throws NamingException {

        // Gives exactly one element, the empty string; a later next() throws
        // NoSuchElementException.
        return new BaseListEnumerator() {
            boolean hasMore = true;

            public boolean hasMore() {
                return hasMore;
            }

            public Object next() {
                if (hasMore) {
                    hasMore = false;
                    return "";
                }
                throw new NoSuchElementException();
            }
        };
    }


    protected SearchControls isEventRequired(Name n1, Name n2) throws
            NamingException {
        // Both names are made full; getFullName turns a null name into null, so either side may be
        // null.
        return eventManager().isEventRequired(getFullName(n1), getFullName(n2));
    }

    /**
     ** FLAT METHODS
     *
     * These methods need to be implemented.  They correspond to operations
     * defined in the javax.naming.Context and javax.naming.directory.DirContext
     * interfaces.  They are named with f_ as the prefix.  IE lookup(Name) becomes
     * f_lookup(Name).  Implementations can assume that no other subcontexts
     * and in fact need only deal with simple names.
     */

    protected Object f_lookupLink(FlatName name, Continuation cont)
            throws NamingException {
        // Defaults for the flat operations: each one throws OperationNotSupportedException until a
        // subclass overrides it.
        throw operationNotSupported("");
    }

    protected NamingEnumeration f_listBindings(Continuation cont)
            throws NamingException {
        throw operationNotSupported("");
    }

    protected NamingEnumeration f_list(Continuation cont)
            throws NamingException {
        // Listing defaults to listing bindings, so a subclass that supplies f_listBindings gets
        // f_list too.
        return f_listBindings(cont);
    }

    protected ResolveResult f_resolveToClass(FlatName name,
                                             Class contextType,
                                             Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void f_bind(FlatName name, Object obj, Continuation cont)
            throws NamingException {

        // The plain bind forwards to the attribute form with null attributes, so a subclass needs
        // to override only that form.
        f_bind(name, obj, null, cont);
    }

    protected void f_bind(FlatName name,
                          Object obj,
                          Attributes attrs,
                          Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }


    protected void f_rebind(FlatName name, Object obj, Continuation cont)
            throws NamingException {
        // Forwards to the attribute form with null attributes, as f_bind does.
        f_rebind(name, obj, null, cont);
    }

    protected void f_rebind(FlatName name,
                            Object obj,
                            Attributes attrs,
                            Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }


    protected void f_unbind(FlatName name,
                            Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void f_rename(FlatName oldname, Name newname, Continuation cont)
            throws NamingException {
        throw operationNotSupported(oldname);
    }

    protected void f_destroySubcontext(FlatName name, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }


    protected Context f_createSubcontext(FlatName name, Continuation cont)
            throws NamingException {

        // Forwards to the attribute form with null attributes, so both createSubcontext forms
        // reach one override.
        return f_createSubcontext(name, null, cont);
    }

    protected DirContext f_createSubcontext(FlatName name,
                                            Attributes attrs,
                                            Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected Attributes f_getAttributes(FlatName name,
                                         String[] attrIDs,
                                         Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }


    protected DirContext f_getSchema(FlatName name, Continuation cont)
            throws NamingException {
        // Defaults to the default schema; when none is configured, the result is
        // OperationNotSupportedException.
        DirContext ctx = getDefaultSchema();
        if (ctx == null) {
            throw operationNotSupported(name);
        }
        return ctx;
    }

    protected DirContext f_getSchemaClassDefinition(FlatName name,
            Continuation cont)
    throws NamingException {
        throw operationNotSupported(name);
    }

    protected void f_modifyAttributes(FlatName name,
                                      ModificationItem[] mods,
                                      Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void f_modifyAttributes(FlatName name,
                                      int modOp,
                                      Attributes mods,
                                      Continuation cont)
            throws NamingException {
        // Turns a single modification code applied to every attribute in mods into an array of
        // ModificationItems, then calls the array form.
        f_modifyAttributes(name, makeModificationItems(modOp, mods), cont);
    }

    /**
     * Returns the name unchanged; every nns_ method passes the remaining name through it.
     */
    protected final Name nns_name(Name name) throws NamingException {
        return name;
    }

    protected final Object nns_lookup(CannotProceedException cpe)
            throws NamingException {
        // Each nns_ method gets the continuation context from cpe and repeats the operation on the
        // remaining name. Context operations use NamingManager and directory operations use
        // DirectoryManager.
        return NamingManager.getContinuationContext(cpe).lookup(
                nns_name(cpe.getRemainingName()));
    }

    protected final void nns_bind(CannotProceedException cpe, Object object)
            throws NamingException {
        NamingManager.getContinuationContext(cpe).bind(
                nns_name(cpe.getRemainingName()), object);
    }

    protected final void nns_rebind(CannotProceedException cpe, Object object)
            throws NamingException {
        NamingManager.getContinuationContext(cpe).rebind(
                nns_name(cpe.getRemainingName()), object);
    }

    protected final void nns_unbind(CannotProceedException cpe)
            throws NamingException {
        NamingManager.getContinuationContext(cpe).unbind(
                nns_name(cpe.getRemainingName()));
    }

    protected final void nns_rename(CannotProceedException cpe)
            throws NamingException {
        // Uses the remaining new name that getCannotProceedException stored with its leading empty
        // component removed.
        NamingManager.getContinuationContext(cpe).rename(
                nns_name(cpe.getRemainingName()),
                nns_name(cpe.getRemainingNewName()));
    }

    protected final NamingEnumeration nns_list(CannotProceedException cpe)
            throws NamingException {
        return NamingManager.getContinuationContext(cpe).list(
                nns_name(cpe.getRemainingName()));
    }

    protected final NamingEnumeration nns_listBindings(
            CannotProceedException cpe)
            throws NamingException {
        return NamingManager.getContinuationContext(cpe).listBindings(
                nns_name(cpe.getRemainingName()));
    }

    protected final void nns_destroySubcontext(CannotProceedException cpe)
            throws NamingException {
        NamingManager.getContinuationContext(cpe).destroySubcontext(
                nns_name(cpe.getRemainingName()));
    }

    protected final Context nns_createSubcontext(CannotProceedException cpe)
            throws NamingException {
        return NamingManager.getContinuationContext(cpe).createSubcontext(
                nns_name(cpe.getRemainingName()));
    }

    protected final Object nns_lookupLink(CannotProceedException cpe)
            throws NamingException {
        return NamingManager.getContinuationContext(cpe).lookupLink(
                nns_name(cpe.getRemainingName()));
    }

    protected final NameParser nns_getNameParser(CannotProceedException cpe)
            throws NamingException {

        return NamingManager.getContinuationContext(cpe).getNameParser(
                nns_name(cpe.getRemainingName()));
    }

    protected final void nns_bind(CannotProceedException cpe,
                                  Object object,
                                  Attributes attrs)
            throws NamingException {
        // The attribute-carrying forms need a directory continuation context, so they go through
        // DirectoryManager instead of NamingManager.
        DirectoryManager.getContinuationDirContext(cpe).bind(
                nns_name(cpe.getRemainingName()), object, attrs);
    }

    protected final void nns_rebind(CannotProceedException cpe,
                                    Object object,
                                    Attributes attrs)
            throws NamingException {
        DirectoryManager.getContinuationDirContext(cpe).rebind(
                nns_name(cpe.getRemainingName()), object, attrs);
    }

    protected final DirContext nns_createSubcontext(CannotProceedException cpe,
            Attributes attrs)
            throws NamingException {
        return DirectoryManager.getContinuationDirContext(cpe).
                createSubcontext(nns_name(cpe.getRemainingName()), attrs);
    }

    protected final Attributes nns_getAttributes(CannotProceedException cpe)
            throws NamingException {
        return DirectoryManager.getContinuationDirContext(cpe).getAttributes(
                nns_name(cpe.getRemainingName()));
    }

    protected final Attributes nns_getAttributes(CannotProceedException cpe,
            String[] attrIDs)
            throws NamingException {
        return DirectoryManager.getContinuationDirContext(cpe).getAttributes(
                nns_name(cpe.getRemainingName()), attrIDs);
    }

    protected final void nns_modifyAttributes(
            CannotProceedException cpe,
            int modOp,
            Attributes attrs)
            throws NamingException {
        DirectoryManager.getContinuationDirContext(cpe).modifyAttributes(
                nns_name(cpe.getRemainingName()), modOp, attrs);
    }

    protected final void nns_modifyAttributes(CannotProceedException cpe,
            ModificationItem[] mods)
            throws NamingException {
        DirectoryManager.getContinuationDirContext(cpe).modifyAttributes(
                nns_name(cpe.getRemainingName()), mods);
    }

    protected final DirContext nns_getSchema(CannotProceedException cpe)
            throws NamingException {
        return DirectoryManager.getContinuationDirContext(cpe).getSchema(
                nns_name(
                        cpe.getRemainingName()));
    }

    protected final DirContext nns_getSchemaClassDefinition(
            CannotProceedException cpe)
            throws NamingException {
        return DirectoryManager.getContinuationDirContext(cpe).
                getSchemaClassDefinition(nns_name(cpe.getRemainingName()));
    }

    protected final NamingEnumeration nns_search(CannotProceedException cpe,
            Attributes matchAttributes,
            String[] attributesToReturn)
            throws NamingException {
        return
                DirectoryManager.getContinuationDirContext(cpe).search(
                        nns_name(cpe.getRemainingName()),
                        matchAttributes,
                        attributesToReturn);
    }

    protected final NamingEnumeration nns_search(CannotProceedException cpe,
            Attributes matchAttributes)
            throws NamingException {
        return
                DirectoryManager.getContinuationDirContext(cpe).search(nns_name(
                        cpe.getRemainingName()),
                        matchAttributes);
    }

    protected final NamingEnumeration nns_search(CannotProceedException cpe,
            String filter,
            SearchControls cons)
            throws NamingException {
        return
                DirectoryManager.getContinuationDirContext(cpe).search(
                        nns_name(cpe.getRemainingName()),
                        filter,
                        cons);
    }

    protected final NamingEnumeration nns_search(CannotProceedException cpe,
            String filter,
            Object[] filterArgs,
            SearchControls cons)
            throws NamingException {
        return
                DirectoryManager.getContinuationDirContext(cpe).search(
                        nns_name(cpe.getRemainingName()),
                        filter,
                        filterArgs,
                        cons);
    }

    /**
     * Given two sets of attributes, remove any attributes in the sets which are
     * equal. This assumes that the attribute objects implement
     * equals(Object).
     */

    public static Attributes[] diff(Attributes a1, Attributes a2)
            throws NamingException {

        // Each side is cloned, and a null side becomes an empty BasicAttributes. If either side is
        // null, nothing is removed.
        Attributes[] ret = new Attributes[2];
        ret[0] = (a1 == null) ? new BasicAttributes() : (Attributes)a1.clone();
        ret[1] = (a2 == null) ? new BasicAttributes() : (Attributes)a2.clone();

        if ((a1 == null) || (a2 == null)) {
            return ret;
        }
        NamingEnumeration e = a1.getAll();
        while (e.hasMore()) {
            Attribute attr = (Attribute)e.next();
            String id = attr.getID();
            Attribute a = ret[1].get(id);
            // An ID is dropped from both results when both sides hold an equal attribute under it.
            // Example: {cn=x, sn=y} against {cn=x, sn=z} gives {sn=y} and {sn=z}.
            if ((a != null) && a.equals(attr)) {
                ret[0].remove(id);
                ret[1].remove(id);
            }
        }
        // The second pass looks from the other side and removes only pairs that the first pass did
        // not.
        e = a2.getAll();
        while (e.hasMore()) {
            Attribute attr = (Attribute)e.next();
            String id = attr.getID();
            Attribute a = ret[0].get(id);
            if ((a != null) && a.equals(attr)) {
                ret[0].remove(id);
                ret[1].remove(id);
            }
        }
        return ret;
    }

    /** This section of class includes utilities for reading and caching the class+attribute
     * definitions from the namespace.
     */

    static class ClassDefinition {
        /**
         * Built from the schema entry of a class. SUP is kept only when it has exactly one value,
         * and MUST and MAY become sets of names that are empty when the entry lacks them.
         */
        protected final String m_sup;
        protected final Set<String> m_must;
        protected final Set<String> m_may;

        protected ClassDefinition(Attributes attdef) throws NamingException {
            Attribute a = attdef.get("SUP");
            if ((a == null) || (a.size() != 1)) {
                m_sup = null;
            } else {
                m_sup = (String)a.get(0);
            }

            m_must = new HashSet<>();
            a = attdef.get("MUST");
            if (a != null) {
                NamingEnumeration ne = a.getAll();
                while (ne.hasMoreElements()) {
                    m_must.add((String)ne.nextElement());
                }
            }

            m_may = new HashSet<>();
            a = attdef.get("MAY");
            if (a != null) {
                NamingEnumeration ne = a.getAll();
                while (ne.hasMoreElements()) {
                    m_may.add((String)ne.nextElement());
                }
            }
        }

    } // end ClassDefinition


    //--------inner classes
    static class AttributeDefinition {
        /**
         * m_oid is the first SYNTAX value. The two flags are true only when their attribute has a
         * single value equal to "true" ignoring case. m_name is the first NAME value, and
         * m_ignoreCase reflects whether the whole attribute set ignores case.
         */
        protected final boolean m_ignoreCase;
        protected final String m_oid;
        protected final boolean m_singleValued;
        protected final boolean m_noUserModification;
        protected final String m_name;

        protected AttributeDefinition(Attributes attdef)
                throws NamingException {
            m_ignoreCase = attdef.isCaseIgnored();

            Attribute a = attdef.get("SYNTAX");
            if (a != null) {
                m_oid = (String)a.get(0);
            } else {
                m_oid = null;
            }

            a = attdef.get("SINGLE-VALUE");
            if ((a != null) && (a.size() == 1)) {
                if (((String)a.get()).equalsIgnoreCase("true")) {
                    m_singleValued = true;
                } else {
                    m_singleValued = false;
                }
            } else {
                m_singleValued = false;
            }

            a = attdef.get("NO-USER-MODIFICATION");
            if ((a != null) && (a.size() == 1)) {
                if (((String)a.get()).equalsIgnoreCase("true")) {
                    m_noUserModification = true;
                } else {
                    m_noUserModification = false;
                }
            } else {
                m_noUserModification = false;
            }

            a = attdef.get("NAME");
            if (a != null) {
                m_name = (String)a.get();
            } else {
                m_name = null;
            }
        }
    }

    private static final int INITIAL_SIZE = 64;
    /**
     * Static caches shared by every instance in the process and keyed by the name as requested.
     * The synchronized wrapper makes each get and put atomic on its own; no shown code removes
     * entries.
     */
    private static final Map<String, AttributeDefinition> sm_AttDefs
            = Collections.synchronizedMap(new HashMap<String, AttributeDefinition>(INITIAL_SIZE));
    private static final Map<String, ClassDefinition> sm_ClassDefs
            = Collections.synchronizedMap(new HashMap<String, ClassDefinition>(INITIAL_SIZE));

    /**
     * Looks up "ClassDefinition" under the schema only when no context is passed in, so callers
     * pass the result back in to reuse it.
     */
    private DirContext getClassDefinitions(DirContext classdirctx)
            throws NamingException {
        if (classdirctx == null) {
            Context ctx = getSchema("");
            classdirctx =
                    (DirContext)ctx.lookup("ClassDefinition");
        }
        return classdirctx;
    }

    /**
     * Looks up "AttributeDefinition" under the schema only when no context is passed in, as
     * getClassDefinitions does.
     */
    private DirContext getAttributeDefinitions(DirContext attdirctx)
            throws NamingException {
        if (attdirctx == null) {
            Context ctx = getSchema("");
            attdirctx =
                    (DirContext)ctx.lookup("AttributeDefinition");
        }
        return attdirctx;
    }

    private ClassDefinition getClassDefs(String cname, DirContext classdirctx)
            throws NamingException {
        // Always reads the entry and then stores it in the cache, replacing any earlier entry
        // under that name.
        Attributes attdefs = classdirctx.getAttributes(cname);
        ClassDefinition cdefs = new ClassDefinition(attdefs);
        sm_ClassDefs.put(cname, cdefs);

        return cdefs;
    }

    private AttributeDefinition getAttributeDefs(
            String attname, DirContext attddirctx)
            throws NamingException {
        Attributes attdefs = attddirctx.getAttributes(attname);
        // An alias definition throws a plain NamingException and is not cached; the callers turn
        // this into their own error or flag.
        if (attdefs.get("ALIAS") != null) {
            throw new NamingException();
        }
        AttributeDefinition adefs = new AttributeDefinition(attdefs);
        sm_AttDefs.put(attname, adefs);

        return adefs;
    }

    /**
     * Name-class pair given to the auth agent. When attributes are supplied it is built at once,
     * with a plain Object standing in for a null object. Otherwise the object and attributes are
     * fetched on first request.
     */
    class SimpleLazyNameClassPair implements ILazyNameClassPair {

        /**
         * Transient, so it is not written out with the pair.
         */
        transient NameClassPair ncp;

        SimpleLazyNameClassPair(Name name, Object obj, Attributes attributes) {

            String namestr = CompositeNameParser.compositeName(name).toString();

            if (attributes != null) {
                ncp = new SearchResult(namestr,
                                       (obj == null) ? new Object() : obj,
                                       attributes);
                return;
            }
            // The name relative to this context, used by the lazy fetches below.
            final Name relName = name.getSuffix(getLocalName().size());
            ncp = new SearchResult(namestr, obj, null) {

                private static final long serialVersionUID = 0L;

                public synchronized Object getObject() {
                    Object obj = super.getObject();
                    if (obj != null) {
                        return obj;
                    }
                    Object o;
                    try {
                        // The fetch runs on a copy of this context with the auth agent removed
                        // from the copy's environment; in a ToolkitContext copy, getAuthAgent then
                        // falls back to the permissive agent.
                        DirContext copy = (DirContext)copy();
                        copy.removeFromEnvironment("java.naming.auth.agent");
                        o = copy.lookup(relName);
                        // The result is stored, so later calls return it without another lookup.
                        // On failure null is returned and nothing is stored, so the next call
                        // tries again.
                        setObject(o);
                    } catch (Exception exception) {
                        return null;
                    }
                    return o;
                }

                // Fetches attributes by the same steps as getObject: a copy without the agent, the
                // relative name, cached after success and null on failure.
                public synchronized Attributes getAttributes() {
                    Attributes attrs = super.getAttributes();
                    if (attrs != null) {
                        return attrs;
                    }
                    Attributes as;
                    try {
                        DirContext copy = (DirContext)copy();
                        copy.removeFromEnvironment(
                                "java.naming.auth.agent");
                        as = copy.getAttributes(relName);
                        setAttributes(as);
                    } catch (Exception exception) {
                        return null;
                    }
                    return as;
                }
            };
        }

        /**
         * Returns null after deserialization, because readObject clears the field.
         */
        public NameClassPair getNameClassPair() throws NamingException {
            return ncp;
        }

        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException {
            // Restores the other fields and then sets the transient pair to null.
            s.defaultReadObject();
            ncp = null;
        }
    }


}
