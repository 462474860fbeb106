package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.NameContextPair;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;
import javax.naming.spi.Resolver;

/**
 * A context of a federated namespace whose names are composite names. Each public operation turns
 * its name into a CompositeName and hands it, with the continuation read from the environment, to
 * the matching pc_ method. Subclasses implement the pc_ methods they support: by default a pc_
 * operation is not supported, lookup goes through pc_lookupLink, list through pc_listBindings and
 * search through unifiedSearch. The part of a name that this naming system cannot resolve is
 * passed on with cannotProceed and the nns_ methods.
 */
public abstract class PartialCompositeContext extends ToolkitContext implements Resolver {

    protected static final CompositeName EMPTY_COMPOSITE_NAME = new CompositeName();

    /** The composite name of this context, from the root of its namespace. */
    private CompositeName compositeName;

    protected PartialCompositeContext(Hashtable environment, CompositeName name) throws NamingException {
        this(environment, name, null);
    }

    protected PartialCompositeContext(Hashtable environment, CompositeName name, ToolkitContext parent)
            throws NamingException {
        super(environment, parent);
        this.compositeName = name == null ? new CompositeName() : (CompositeName) name.clone();
        if (parent != null) {
            namespaceID = parent.namespaceID;
        }
    }

    public PartialCompositeContext(PartialCompositeContext that) throws NamingException {
        super(that);
        this.compositeName = that.compositeName;
    }

    // ---- names

    public Name getLocalName() {
        return compositeName;
    }

    public CompositeName getCompositeName() {
        return compositeName;
    }

    /** The composite name from the root of this namespace of the given name relative to here. */
    protected CompositeName composeCompositeName(CompositeName name) throws NamingException {
        return (CompositeName) ((CompositeName) compositeName.clone()).addAll(name);
    }

    protected NameParser getNameParser() throws NamingException {
        return new CompositeNameParser();
    }

    /** A context that hands every non-empty name on to the next naming system. */
    protected boolean isTerminalContext() {
        return this instanceof TerminalContext;
    }

    private static CompositeName cn(Name name) {
        return name == null ? new CompositeName() : CompositeNameParser.compositeName(name);
    }

    // ---- federation

    /**
     * Resolves a link: "./name" relative to this context, any other link name from the initial
     * context of the federation. Anything else is returned as it is.
     */
    protected Object followLink(Object obj, Name name) throws NamingException {
        if (!(obj instanceof LinkRef)) {
            return obj;
        }
        String link = ((LinkRef) obj).getLinkName();
        if (link.startsWith("./")) {
            return lookup(link.substring(2));
        }
        return getInitialFederationContext(getEnvironment()).lookup(link);
    }

    /**
     * The exception that hands the whole name, resolved to nothing in this context, to the next
     * naming system.
     */
    protected final CannotProceedException cannotProceed(Name remainingName, Name remainingNewName)
            throws NamingException {
        return getCannotProceedException(this, new CompositeName(), remainingName, remainingNewName);
    }

    /** The exception that hands the rest of a name on from the object resolved so far. */
    protected final CannotProceedException cannotProceed(Object resolved, Name resolvedName,
            Name remainingName, Name remainingNewName) throws NamingException {
        return getCannotProceedException(resolved, resolvedName, remainingName, remainingNewName);
    }

    /**
     * The exception that hands the components of name from index on to the next naming system;
     * the components before it are resolved here, to the object bound there (a Reference to the
     * next naming system is handed on as it is).
     */
    protected final CannotProceedException cannotProceed(Name name, Name newName, int index)
            throws NamingException {
        Name head = name.getPrefix(index);
        return getCannotProceedException(pc_resolveLeafNode(cn(head), getContinuation()), head, name.getSuffix(index),
                newName == null ? null : newName.getSuffix(Math.min(index, newName.size())));
    }

    /**
     * The name of the root of this namespace in the federation. A namespace looked up at its
     * junction itself gets no continuation; then it is the last junction name its definition
     * gives (a short alias such as "global" comes first).
     */
    protected Name getFederatedResolvedName() throws NamingException {
        CannotProceedException cpe = (CannotProceedException) getEnvironment().get(NamingManager.CPE);
        if (cpe == null) {
            Object junction = getEnvironment().get("lorranix.naming.junction.name");
            String[] names = junction == null ? new String[] {""} : junction.toString().trim().split("\\s+");
            return new CompositeName(names[names.length - 1]);
        }
        return (Name) NameContextPair.getFederatedResolvedName(cpe).getName().clone();
    }

    /** The initial context of the federation this namespace belongs to. */
    protected Context getFederatedContext() throws NamingException {
        CannotProceedException cpe = (CannotProceedException) getEnvironment().get(NamingManager.CPE);
        if (cpe != null) {
            return NameContextPair.getFederatedResolvedName(cpe).getContext();
        }
        if (getEnvironment().get("java.naming.federation.factory.initial") != null) {
            return getInitialFederationDirContext(getEnvironment());
        }
        return new javax.naming.directory.InitialDirContext(getEnvironment());
    }

    // ---- the pc_ operations (defaults)

    protected Object pc_lookupLink(CompositeName name, Continuation cont) throws NamingException {
        if (isEmpty(name)) {
            return copy();
        }
        throw operationNotSupported(name);
    }

    protected Object pc_lookup(CompositeName name, Continuation cont) throws NamingException {
        return followLink(getObjectInstance(pc_lookupLink(name, cont), name), name);
    }

    /** Resolves the name and follows a link at its end, without building the object. */
    protected Object pc_resolveLeafNode(CompositeName name, Continuation cont) throws NamingException {
        return followLink(pc_lookupLink(name, cont), name);
    }

    protected ResolveResult pc_resolveToClass(CompositeName name, Class contextType, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected NamingEnumeration pc_list(CompositeName name, Continuation cont) throws NamingException {
        return pc_listBindings(name, cont);
    }

    protected NamingEnumeration pc_listBindings(CompositeName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_bind(CompositeName name, Object obj, Continuation cont) throws NamingException {
        pc_bind(name, obj, null, cont);
    }

    protected void pc_bind(CompositeName name, Object obj, Attributes attrs, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_rebind(CompositeName name, Object obj, Continuation cont) throws NamingException {
        pc_rebind(name, obj, null, cont);
    }

    protected void pc_rebind(CompositeName name, Object obj, Attributes attrs, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_unbind(CompositeName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_rename(CompositeName oldName, CompositeName newName, Continuation cont)
            throws NamingException {
        throw operationNotSupported(oldName);
    }

    protected void pc_destroySubcontext(CompositeName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected Context pc_createSubcontext(CompositeName name, Continuation cont) throws NamingException {
        return pc_createSubcontext(name, null, cont);
    }

    protected DirContext pc_createSubcontext(CompositeName name, Attributes attrs, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected Attributes pc_getAttributes(CompositeName name, String[] attrIds, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected DirContext pc_getSchema(CompositeName name, Continuation cont) throws NamingException {
        DirContext schema = getDefaultSchema();
        if (schema == null) {
            throw operationNotSupported(name);
        }
        return schema;
    }

    protected DirContext pc_getSchemaClassDefinition(CompositeName name, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_modifyAttributes(CompositeName name, ModificationItem[] mods, Continuation cont)
            throws NamingException {
        throw operationNotSupported(name);
    }

    protected void pc_modifyAttributes(CompositeName name, int modOp, Attributes attrs, Continuation cont)
            throws NamingException {
        pc_modifyAttributes(name, makeModificationItems(modOp, attrs), cont);
    }

    protected NamingEnumeration pc_search(CompositeName name, String filter, Object[] filterArgs,
            SearchControls cons, Continuation cont) throws NamingException {
        return unifiedSearch(name, filter, filterArgs, cons);
    }

    protected NamingEnumeration pc_search(CompositeName name, Attributes matchAttrs, String[] attrIds,
            Continuation cont) throws NamingException {
        return unifiedSearch(name, matchAttrs, attrIds);
    }

    // ---- javax.naming.Context

    public Object lookup(Name name) throws NamingException {
        return pc_lookup(cn(name), getContinuation());
    }

    public Object lookupLink(Name name) throws NamingException {
        return pc_lookupLink(cn(name), getContinuation());
    }

    public void bind(Name name, Object obj) throws NamingException {
        pc_bind(cn(name), obj, getContinuation());
    }

    public void rebind(Name name, Object obj) throws NamingException {
        pc_rebind(cn(name), obj, getContinuation());
    }

    public void unbind(Name name) throws NamingException {
        pc_unbind(cn(name), getContinuation());
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        pc_rename(cn(oldName), cn(newName), getContinuation());
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return pc_list(cn(name), getContinuation());
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return pc_listBindings(cn(name), getContinuation());
    }

    public void destroySubcontext(Name name) throws NamingException {
        pc_destroySubcontext(cn(name), getContinuation());
    }

    public Context createSubcontext(Name name) throws NamingException {
        return pc_createSubcontext(cn(name), getContinuation());
    }

    // ---- javax.naming.directory.DirContext

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        return pc_getAttributes(cn(name), attrIds, getContinuation());
    }

    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
        pc_modifyAttributes(cn(name), modOp, attrs, getContinuation());
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        pc_modifyAttributes(cn(name), mods, getContinuation());
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        pc_bind(cn(name), obj, attrs, getContinuation());
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        pc_rebind(cn(name), obj, attrs, getContinuation());
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        return pc_createSubcontext(cn(name), attrs, getContinuation());
    }

    public DirContext getSchema(Name name) throws NamingException {
        return pc_getSchema(cn(name), getContinuation());
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        return pc_getSchemaClassDefinition(cn(name), getContinuation());
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        return pc_search(cn(name), matchingAttributes, attributesToReturn, getContinuation());
    }

    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        return pc_search(cn(name), filterExpr, filterArgs, cons, getContinuation());
    }

    // ---- javax.naming.spi.Resolver

    public ResolveResult resolveToClass(Name name, Class contextType) throws NamingException {
        return pc_resolveToClass(cn(name), contextType, getContinuation());
    }

    public ResolveResult resolveToClass(String name, Class contextType) throws NamingException {
        return resolveToClass(toName(name), contextType);
    }

    // ---- javax.naming.event.EventDirContext

    public void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctls,
            NamingListener l) throws NamingException {
        addListener(target, filter, filterArgs, ctls, l, getContinuation());
    }
}
