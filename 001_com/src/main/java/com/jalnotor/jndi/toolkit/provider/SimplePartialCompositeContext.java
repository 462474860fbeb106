package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.ResolveResult;

//**************************************************************************
// class SimplePartialCompositeContext
//**************************************************************************

/**
 * This extension to PartialCompositeContext implements a simple
 * syntax for composite names, namely that the full JNDI name of any
 * context is obtained by appending the local name of that context to
 * the name of its parent. Note that this does not imply that the
 * entire JNDI namespace is a single hierarchical namespace.  The 
 * SimplePartialCompositeContext can be connected to other 
 * namespaces via links, hereafter referred to as <I>crossovers</I>.
 *
 * SimplePartialCompositeContext extends PartialCompositeContext in the 
 * following ways:
 * <UL>
 * <LI>it provides helpers that split a composite name into its head and tail;
 * <LI>it forms the name of a context by appending its local name to the 
 *     name of its parent;
 * <LI>it delegates operations on multi-component names to the crossover 
 *     named by the first component, or to the next naming system.
 * </UL>
 */
public abstract class SimplePartialCompositeContext extends PartialCompositeContext
{

    /**
     * Null only for the root context, whose composite name is empty.
     */
    protected SimplePartialCompositeContext parentctx;

    // ---- ParentContext

    public SimplePartialCompositeContext parentContext () { return parentctx; }

    /**
     * Off by default, so multi-component binds and subcontext creation fail when an intermediate
     * context is missing.
     */
    public boolean isImplicitAncestorCreationOn () {
        return getPropertyBoolean ("provider.ancestor.create", false); }

    // ---- helpers

    private CompositeName newCompositeName (String bindingName)
        throws InvalidNameException { return (CompositeName) ((CompositeName) getCompositeName().clone ()).add (bindingName); }

    // ---- <init>

    protected SimplePartialCompositeContext (Hashtable environment, SimplePartialCompositeContext parentctx, String localName)
            throws NamingException {
        // A root context (null parent) gets the empty composite name. Any other context is named
        // by its parent's name plus its local name, so parent "x/y" with local name "z" gives
        // "x/y/z".
        super        (environment, parentctx == null ? EMPTY_COMPOSITE_NAME : parentctx.newCompositeName (localName),
                      parentctx);
        this.parentctx = parentctx; }

    public SimplePartialCompositeContext (SimplePartialCompositeContext that) throws NamingException {
        super (that);
        if (that.parentctx != null)
            this.parentctx = (SimplePartialCompositeContext) that.parentctx.copy (); }

    // ---- pc_ abstracts to unify with CompositeContext

   // utility, used by several operations

    protected FlatName getNameHead (CompositeName cn) throws NamingException {
        // An empty name has no head. An empty FlatName is returned, which the f_ operations treat
        // as this context.
        if (cn.isEmpty ())
            return new FlatName ();

        return
            cn.size () > 1 ?
                new FlatName (cn.get (0)) :
                new FlatName (cn.get (0)); }

    /**
     * The tail is everything after the first component, so "a/b/c" gives "b/c". A name of size 0
     * or 1 gives a new empty CompositeName, never null.
     */
    protected CompositeName getNameTail (CompositeName cn) throws NamingException {
        return
            cn.size () > 1 ?
                (CompositeName) cn.getSuffix (1) :
                new CompositeName (); }

    // resolveToClass is not supported by this context
    @Override
    protected ResolveResult pc_resolveToClass
        (final CompositeName cn, final Class clazz, final Continuation nncont) throws NamingException
    { 
        // Resolving to a class is never supported here, whatever name is given.
        throw operationNotSupported (cn);
    }


    // CompositeName version of Context.rename and DirContext.rename
    @Override
    protected void pc_rename (final CompositeName oldCN, final CompositeName newCN, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext ()) {
            checkLocalReadPermission  (nncont); // check access to our local context
            // In a terminal context the whole rename is handed to the next naming system. Both the
            // old and the new name are passed through cannotProceed.
            nns_rename (cannotProceed (oldCN, newCN)); return; }
        // Two one-component names rename an entry of this context.
        if (oldCN.size () == 1 && newCN.size () == 1 && ! oldCN.equals (newCN)) {
            checkPermission (192, oldCN, null, null, newCN, null, null, nncont);
            f_rename (getNameHead (oldCN), newCN, nncont); return; }

        // must be the last two elts in CompositeName, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_rename
        if (  (oldCN.size () >= 1)
           && (newCN.size () >= 1)) {
            // Rename only descends when both names start with the same component, i.e. stay inside
            // one crossover. Otherwise different first components, or an empty old or new name,
            // raise operationNotSupported.
            Name             on = oldCN.getPrefix (1); // partial composite name that names crossover
            CompositeName    ct = getNameTail (oldCN); // tail, possibly partial composite name
            Name             nn = newCN.getPrefix (1);
            CompositeName    ctn= getNameTail (newCN);
            if (on.equals (nn)) { // must be in same crossover
                // The rename descends into the shared first component with both tails.
                Name    topName = on;
                Object   topOld = f_lookupLink (new FlatName (topName.get (0)), nncont);
                Object   topNew = followLink (topOld, topName);
                Name      fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
                if (topNew instanceof SimplePartialCompositeContext) {
                    SimplePartialCompositeContext
                        psp = (SimplePartialCompositeContext) topNew;
                    // If followLink returned the same object, no link was crossed and the caller's
                    // continuation stays in use. If a link was followed, the continuation of the
                    // context reached through it is used instead, so later results are reported
                    // against that context.
                    nncont = topNew == topOld ? nncont : psp.getContinuation ();
                    // delegate operations to that namespace
                    psp.pc_rename (ct, ctn, nncont); return; }
                // The crossover is not a context of this kind, so the rest of the rename goes to
                // the next naming system. Only read access to this context is checked before the
                // hand-off.
                checkLocalReadPermission (nncont); // check access to our local context
                nns_rename (cannotProceed (topOld, topName, ct, ctn)); return; }
            else
                throw operationNotSupported (oldCN); }
        throw operationNotSupported (oldCN); }

    // CompositeName version of Context.lookupLink, but not DirContext lookup
    @Override
    protected Object pc_lookupLink (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            // A terminal context passes any non-empty name to the next naming system. An empty
            // name falls through and is resolved locally.
            checkLocalReadPermission  (nncont); // check access to our local context
            return nns_lookupLink (cannotProceed (cn, null)); };
        // Names of size 0 or 1 are resolved in this context. The binding is returned after
        // getObjectInstance but without following it as a link, matching Context.lookupLink.
        if (cn.size () < 2) {
            // terminate in the base class because we must do secured getObjectInstance
            checkPermission   (1, cn, null, null, null, null, null, nncont);
            FlatName kn =     getNameHead (cn);
            return    getObjectInstance
                (f_lookupLink (kn, nncont), kn); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // The first component is fetched as a raw binding. followLink then resolves it, so a link
        // to another context is crossed before the tail is handed on.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName);
        // The first component is looked up as a raw binding, so missing names raise
        // NameNotFoundException here.
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            // The tail is resolved recursively by the crossover, which may itself be terminal or
            // cross further links.
            return psp.pc_lookupLink (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        // Any other object ends this naming system. The remaining tail goes to the next one
        // through cannotProceed.
        return nns_lookupLink (cannotProceed (topOld, topName, tail, null)); }

    // CompositeName version of Context.lookup, but not DirContext lookup
    @Override
    protected Object pc_lookup (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission  (nncont); // check access to our local context
            return nns_lookup (cannotProceed (cn, null)); };
        if (cn.size () < 2) {
            // terminate in the base class because we must do secured getObjectInstance
            checkPermission   (1, cn, null, null, null, null, null, nncont);
            FlatName kn =     getNameHead (cn);
            // Unlike pc_lookupLink, the result of getObjectInstance is followed as a link here, so
            // a bound link resolves to its target.
            return followLink (getObjectInstance (f_lookupLink (kn, nncont), kn), cn); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName);
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_lookup (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_lookup (cannotProceed (topOld, topName, tail, null)); }

    // Resolves a name like pc_lookup, but follows the link of the leaf
    // without calling getObjectInstance on it.
    @Override
    protected Object pc_resolveLeafNode (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission  (nncont); // check access to our local context
            return nns_lookup (cannotProceed (cn, null)); };
        // The leaf is followed as a link, but getObjectInstance is never applied to it. Only the
        // raw followed binding is returned.
        if (cn.size () < 2) {
            checkPermission   (1, cn, null, null, null, null, null, nncont);
            return followLink (f_lookupLink (getNameHead (cn), nncont), cn); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName);
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                    psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_resolveLeafNode (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_lookup (cannotProceed (topOld, topName, tail, null)); }

    @Override
    protected NamingEnumeration
            pc_list (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext ()) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_list (cannotProceed (cn, null)); }

        // enumerate a naming system
        if (isEmpty (cn)) {
            // An empty name lists this context itself. The permission check runs first, so a
            // refused call enumerates nothing.
            checkPermission (2, cn, this, null, null, null, null, nncont);
            return f_list (nncont); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // The tail of the name is listed inside the crossover reached through the first component.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName);
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_list (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_list (cannotProceed (topOld, topName, tail, null)); }

    // CompositeNames version of javax.naming.Context & DirContext bind
    @Override
    protected void pc_bind (final CompositeName cn, final Object target, final Attributes attrs, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_bind (cannotProceed (cn, null), target, attrs); return; }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            // The permission check comes before f_bind, so a refused bind changes nothing. A
            // size-0 name binds under an empty FlatName.
            checkPermission (64, null, null, null, cn, target, attrs, nncont);
            f_bind      (getNameHead (cn), target, attrs, nncont); return; }

        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // A bind with several components may create its missing first component; see
        // isImplicitAncestorCreationOn.
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // A missing first component is only an error when provider.ancestor.create is off.
            // When it is on, the component is created as a subcontext here and the operation
            // carries on into it. A deep bind can therefore build every missing ancestor, one
            // level per recursive call.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        // The parent found or just created is resolved through any links before the tail is bound
        // in it.
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_bind (tail, target, attrs, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_bind (cannotProceed     (topOld, topName, tail, null), target, attrs); return; }

    @Override
    protected void pc_bind (final CompositeName cn, final Object target, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // This overload mirrors the bind with attributes above, but passes no attributes down.
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_bind (cannotProceed (cn, null), target); return; }
        if (cn.size () < 2) {
            checkPermission (64, null, null, null, cn, target, null, nncont);
            f_bind      (getNameHead (cn), target, nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // The same implicit creation of the first component applies as in the attribute form
            // of bind.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_bind (tail, target, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_bind (cannotProceed     (topOld, topName, tail, null), target); return; }

    @Override
    protected void pc_rebind (final CompositeName cn, final Object target, Continuation nncont)
       throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_rebind (cannotProceed (cn, null), target); return; }
        // Rebind to a size-0 or size-1 name is done here after the permission check. Deeper names
        // recurse with the tail.
        if (cn.size () < 2) {
            checkPermission (96, cn, null, null, cn, target, null, nncont);
            f_rebind    (getNameHead (cn), target, nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // Rebind may also create missing ancestors, so it can succeed where a plain lookup of
            // the path would fail.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_rebind (tail, target, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_rebind (cannotProceed (topOld, topName, tail, null), target); return; }

    // CompositeNames version of DirContext rebind
    @Override
    protected void pc_rebind (final CompositeName cn, final Object target, final Attributes attrs,
                               Continuation nncont) throws NamingException {
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_rebind (cannotProceed (cn, null), target, attrs); return; }
        if (cn.size () < 2) {
            checkPermission (96, cn, null, null, cn, target, attrs, nncont);
            f_rebind    (getNameHead (cn), target, attrs, nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // As in the attribute-free rebind, a missing first component is created only when
            // implicit ancestor creation is on.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_rebind (tail, target, attrs, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_rebind (cannotProceed (topOld, topName, tail, null), target, attrs); return; }

    // CompositeName version of javax.naming.Context.unbind
    @Override
    protected void pc_unbind (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_unbind (cannotProceed (cn, null)); return; }
        // Unbind never creates ancestors. A missing first component raises NameNotFoundException
        // from f_lookupLink.
        if (cn.size () < 2) {
            checkPermission (128, cn, null, null, null, null, null, nncont);
            f_unbind (getNameHead (cn), nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_unbind (tail, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_unbind (cannotProceed (topOld, topName, tail, null)); return; }

    // lists names and bindings this context and its subcontexts.
    // just like list, but also returning objects
    @Override
    protected NamingEnumeration
            pc_listBindings (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext ()) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_listBindings (cannotProceed (cn, null)); }

        // An empty name lists the bindings of this context itself, after the permission check.
        if (isEmpty (cn)) {
            checkPermission (4, cn, this, null, null, null, null, nncont);
            return f_listBindings (nncont); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // Bindings under the tail are listed by the crossover, or by the next naming system.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_listBindings (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_listBindings (cannotProceed (topOld, topName, tail, null)); }

    //----------DirContext methods-----------

    @Override
    protected void      pc_destroySubcontext      (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_destroySubcontext (cannotProceed (cn, null)); return; }
        // Only the last component is destroyed. Intermediate components are resolved, never
        // created.
        if (cn.size () < 2) {
            checkPermission (128, cn, null, null, null, null, null, nncont);
            f_destroySubcontext (getNameHead (cn), nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // The parent of the subcontext to destroy must already exist.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_destroySubcontext (tail, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_destroySubcontext (cannotProceed (topOld, topName, tail, null)); return; }

    @Override
    protected Context   pc_createSubcontext       (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_createSubcontext (cannotProceed (cn, null)); };

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            checkPermission (64, null, null, null, cn, null, null, nncont);
            return f_createSubcontext (getNameHead (cn), nncont); }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // A missing ancestor is created only when implicit ancestor creation is on. Otherwise
            // the NameNotFoundException is rethrown unchanged.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_createSubcontext (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_createSubcontext (cannotProceed (topOld, topName, tail, null)); }

   @Override
   protected DirContext pc_createSubcontext        (final CompositeName cn, final Attributes attrs, 
                                                    Continuation nncont)
           throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_createSubcontext (cannotProceed (cn, null), attrs); };

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            checkPermission (64, null, null, null, cn, null, attrs, nncont);
            return f_createSubcontext (getNameHead (cn), attrs, nncont); }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld;
        try {
            topOld = f_lookupLink (new FlatName (topName.get (0)), nncont); }
        catch (NameNotFoundException e) {
            // Ancestors made implicitly are created without attributes.
            if (! isImplicitAncestorCreationOn ()) throw e;
            topOld = f_createSubcontext (new FlatName (topName.get (0)), nncont); };
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_createSubcontext (tail, attrs, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_createSubcontext (cannotProceed (topOld, topName, tail, null), attrs); }

   @Override
   protected Attributes pc_getAttributes (final CompositeName cn, String [] ids, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_getAttributes (cannotProceed (cn, null), ids); };

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            checkPermission (1, cn, null, null, null, null, null, nncont);
            return f_getAttributes (getNameHead (cn), ids, nncont); }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // Attributes of deeper names are read by the crossover that owns the tail.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_getAttributes (tail, ids, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_getAttributes (cannotProceed (topOld, topName, tail, null), ids); }

    @Override
    protected DirContext pc_getSchema               (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_getSchema (cannotProceed (cn, null)); };

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2)
            return f_getSchema (getNameHead (cn), nncont);
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_getSchema (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_getSchema (cannotProceed (topOld, topName, tail, null)); }

    // CompositeNames version of DirContext getSchemaClassDefinition
    @Override
    protected DirContext pc_getSchemaClassDefinition (final CompositeName cn, Continuation nncont)
            throws NamingException { // if this pc is final, safe to remove senseless assignment of nncont
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_getSchemaClassDefinition (cannotProceed (cn, null)); };

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            checkPermission (1, cn, null, null, null, null, null, nncont);
            return f_getSchemaClassDefinition (getNameHead (cn), nncont); }

        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_getSchemaClassDefinition (tail, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_getSchemaClassDefinition (cannotProceed (topOld, topName, tail, null)); }

    @Override
    protected void   pc_modifyAttributes (final CompositeName cn, final ModificationItem [] items,
                                          Continuation nncont) throws NamingException {
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_modifyAttributes (cannotProceed (cn, null), items); return; }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        if (cn.size () < 2) {
            checkPermission                 (32, cn, null, null, cn, null, null, nncont);
            f_modifyAttributes (getNameHead (cn), items, nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // Modifications of deeper names are applied by the crossover that owns the tail.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_modifyAttributes (tail, items, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_modifyAttributes     (cannotProceed (topOld, topName, tail, null), items); return; }

    @Override
    protected void   pc_modifyAttributes (final CompositeName cn, final int mod, final Attributes attrs,
                                          Continuation nncont) throws NamingException {
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            nns_modifyAttributes (cannotProceed (cn, null), mod, attrs); return; }
        // This overload takes a modification operation code and an Attributes set instead of
        // items. It routes the name in the same way.
        if (cn.size () < 2) {
            checkPermission                 (32, cn, null, null, cn, null, null, nncont);
            f_modifyAttributes (getNameHead (cn), mod, attrs, nncont); return; }
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            psp.pc_modifyAttributes (tail, mod, attrs, nncont); return; }
        checkLocalReadPermission (nncont); // check access to our local context
        nns_modifyAttributes (cannotProceed (topOld, topName, tail, null), mod, attrs); return; }

    @Override
    protected NamingEnumeration
           pc_search (final CompositeName cn, final String filter, final Object [] filterArgs,
                      final SearchControls cons, Continuation nncont) throws NamingException {
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_search (cannotProceed (cn, null), filter, filterArgs, cons); }

        // enumerate a naming system
        if (isEmpty (cn)) {
            checkPermission  (8, cn, this, null, null, null, null, nncont);
            // unifiedSearch is given a fresh empty name, so results are named relative to this
            // context.
            return unifiedSearch (new CompositeName (), filter, filterArgs, cons); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1); // make a partial composite name that names crossover
        CompositeName     tail = getNameTail  (cn); // tail, possibly partial composite name
        // The crossover named by the first component performs the search of the tail.
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp = (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_search (tail, filter, filterArgs, cons, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return
            nns_search
                (cannotProceed (topOld, topName, tail, null), filter, filterArgs, cons); }

    @Override
    protected NamingEnumeration
           pc_search (final CompositeName cn, final Attributes attrs, final String [] attrIDs, Continuation nncont)
                      throws NamingException {
        // terminate in the local nns_ (because this is a CompositeContext)
        if (isTerminalContext () && ! isEmpty (cn)) {
            checkLocalReadPermission (nncont); // check access to our local context
            return nns_search (cannotProceed (cn, null), attrs, attrIDs); }

        // enumerate a naming system
        if (isEmpty (cn)) {
            checkPermission  (8, cn, this, null, null, null, null, nncont);
            return unifiedSearch (new CompositeName (), attrs, attrIDs); }

        // must be the last elt of cn, the target might be any crossover
        // want to expand the old name out into crossover component, plus tail
        // check it if it's a crossover, lookup tail in the crossover
        // otherwise call nns_lookup with siblings
        Name           topName = cn.getPrefix (1);
        CompositeName     tail = getNameTail  (cn);
        Object         topOld  = f_lookupLink (new FlatName (topName.get (0)), nncont);
        Object         topNew  = followLink   (topOld, topName); // resolve any links to parent
        Name             fname = ((CompositeName) getCompositeName ().clone ()).addAll (topName);
        if (topNew instanceof SimplePartialCompositeContext) {
            SimplePartialCompositeContext
                psp= (SimplePartialCompositeContext) topNew;
            nncont = topNew == topOld ? nncont : psp.getContinuation ();
            return psp.pc_search (tail, attrs, attrIDs, nncont); }
        checkLocalReadPermission (nncont); // check access to our local context
        return nns_search (cannotProceed (topOld, topName, tail, null), attrs, attrIDs); }

    /**
     * Builds a lazily completed name-class pair named by the full name of the given name.
     */
    @Override
    protected ILazyNameClassPair getOldLazyNameClassPair (Name name, Object target, Attributes attrs) 
        throws NamingException {
        // A null target with an empty name stands for this context itself, so the pair reports
        // this context rather than null.
        if (target == null && isEmpty (name)) target = this;
        return new SPCNameClassPair (getFullName (name), target, attrs); }

   /**
    * Holds a SearchResult whose name is fixed at construction. The object and attributes may be
    * null and are filled on first use.
    */
   class SPCNameClassPair implements ILazyNameClassPair {
        SearchResult result;
        Name               cn;
        SPCNameClassPair (Name name, Object o, Attributes atts) {
            // The name is converted to a composite name once, and its string form becomes the
            // result name.
            cn           = CompositeNameParser.compositeName (name);
            result = new SearchResult (cn.toString (), o, atts); };
        // fills in the missing object and attributes on first use
        @Override
        public NameClassPair getNameClassPair () throws NamingException {
            // Only the missing parts are fetched. Attributes and object are each looked up at most
            // once, and values given at construction are never replaced.
            if ((result.getObject () == null) || (result.getAttributes () == null)) { 
                // Picks the component of the full name that lies just below this context. With
                // local name "a/b" (size 2) and full name "a/b/c", the component at index 2, "c",
                // is used. If the full name is no longer than the local name, an empty FlatName is
                // used, which names this context itself.
                int     size = getLocalName ().size ();
                FlatName name = size >= cn.size () ?
                                new FlatName () : new FlatName (cn.get (size)); 
            if (result.getAttributes () == null) 
                result.setAttributes (f_getAttributes (name, null,        getContinuation ()));
            if ( result.getObject () == null)
                 result.setObject    (f_lookupLink     (name,              getContinuation ())); }
            return result; } }   

};
