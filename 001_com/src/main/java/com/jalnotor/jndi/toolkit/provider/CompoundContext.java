/*
 * Adapts composite-name operations to a naming system whose own names are compound names. Each pc_
 * method takes a CompositeName and refuses to go on when isTerminalContext() is true, throwing the
 * exception built by cannotProceed. Otherwise it parses only the first composite component with
 * this context's parser and passes it to the matching c_ method. The c_ methods are what
 * subclasses override: most throw operationNotSupported by default, and the shorter overloads
 * forward to the fuller ones so one override covers both. Name composition and full-name building
 * splice compound parts into the composite form.
 */
package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.ResolveResult;

public abstract class CompoundContext extends PartialCompositeContext {

    /**
     * This context's own name in its compound syntax. Every constructor sets it, and a null
     * argument is replaced by the empty name.
     */
    protected CompoundName compoundName;

    /**
     * Builds a context with no parent.
     */
    protected CompoundContext(Hashtable env, CompoundName compoundName) throws NamingException {
        this(env, compoundName, null);
    }

    /**
     * The superclass receives the composite form of the compound name. A null name is replaced by
     * getEmptyName(), whose result must be a CompoundName or the cast throws ClassCastException.
     */
    protected CompoundContext(Hashtable env, CompoundName compoundName, CompoundContext parent) throws NamingException {
        super(env, CompositeNameParser.compositeName(compoundName), parent);
        this.compoundName = (compoundName == null ? (CompoundName) getEmptyName() : compoundName);
    }

    public CompoundContext(CompoundContext that) throws NamingException {
        super(that);
        // Cloned so the copy and the original do not share one mutable Name.
        this.compoundName = (CompoundName) that.compoundName.clone();
    }

    /**
     * Only the first composite component is parsed. For components x and y, just x becomes the
     * compound name, and an empty composite name yields the parse of the empty string.
     */
    protected CompoundName getNameHead(CompositeName name) throws NamingException {
        if (name.isEmpty()) {
            return (CompoundName) getNameParser("").parse("");
        }
        else {
            return (CompoundName) getNameParser("").parse(name.get(0));
        }
    }

    /**
     * The code in this class parses through the one-argument getNameParser(""), not through this
     * method.
     */
    protected abstract NameParser getNameParser() throws NamingException;

    public Name composeName(Name name, Name prefix) throws NamingException {
        // True when both names are composite or both are not. Only a mix of one composite and one
        // compound name goes on to the splicing path.
        if (!(name instanceof CompositeName) == !(prefix instanceof CompositeName)) {
            return BaseContext.composeNameComponents(name, prefix);
        }
        else if (isEmpty(compoundName) || isEmpty(prefix) || isEmpty(name)) {
            return super.composeName(name, prefix);
        }
        else {
            Name composite_prefix = CompositeNameParser.compositeName(prefix);
            Name composite_name = CompositeNameParser.compositeName(name);
            // The name's first component and the prefix's last component are parsed as compound
            // names and joined, so they become one composite component.
            Name copy_name = getNameParser("").parse(composite_name.get(0));
            Name copy_prefix = getNameParser("").parse(composite_prefix.get(composite_prefix.size() - 1));
            copy_prefix.addAll(copy_name);
            // Example: prefix components p, q and name components r, s give p, then q joined with
            // r in compound syntax, then s.
            CompositeName composited_name = new CompositeName();
            composited_name.addAll(composite_prefix.getPrefix(composite_prefix.size() - 1));
            composited_name.add(copy_prefix.toString());
            composited_name.addAll(composite_name.getSuffix(1));
            return composited_name;
        }
    }

    protected CompoundName getCompoundName() {
        return this.compoundName;
    }

    public abstract Name getEmptyName() throws NamingException;

    /**
     * Returns the field itself, not a copy, so a caller that adds to it changes this context's
     * name.
     */
    public Name getLocalName() {
        return this.compoundName;
    }

    /**
     * Example for a composite name with components a and b: a is parsed and made full by the
     * superclass, its string becomes the first component, and b follows.
     */
    public final Name getFullName(Name name) throws NamingException {
        if (!(name instanceof CompositeName)) {
            return super.getFullName(name);
        }
        else if (name.isEmpty()) {
            return getLocalName();
        }
        else {
            Name copy_name = super.getFullName(getNameParser("").parse(name.get(0)));
            CompositeName composited_name = new CompositeName();
            composited_name.add(copy_name.toString());
            composited_name.addAll(name.getSuffix(1));
            return composited_name;
        }
    }

    /**
     * For a composite name, returns 0 when the first component is empty (as in a name starting
     * with a slash) and 1 otherwise. Empty composite names and compound names go to the
     * superclass.
     */
    public final int spliceName(Name name) throws NamingException {
        if (name instanceof CompositeName) {
            int size = name.size();
            if (size < 1) {
                return super.spliceName(name);
            }
            else if (name.get(0).length() == 0) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            return super.spliceName(name);
        }
    }

    /**
     * An empty name resolves to a copy of this context without reaching c_lookupLink.
     */
    protected Object pc_lookupLink(CompositeName name, Continuation cont) throws NamingException {
        if (isEmpty(name)) {
            return copy();
        }
        else if (isTerminalContext()) {
            // fillInStackTrace resets the stack trace to this point and returns Throwable, which
            // is why the cast is needed.
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_lookupLink(getNameHead(name), cont);
        }
    }

    protected Object pc_lookup(CompositeName name, Continuation cont) throws NamingException {
        if (isEmpty(name)) {
            return copy();
        }
        else if (isTerminalContext()) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            // Resolved through c_lookupLink and then passed through getObjectInstance with the
            // full composite name, whereas pc_lookupLink returns the object as c_lookupLink gives
            // it.
            Object object = c_lookupLink(getNameHead(name), cont);
            return getObjectInstance(object, name);
        }
    }

    protected NamingEnumeration pc_list(CompositeName name, Continuation cont) throws NamingException {
        // Listing on a terminal context fails even for an empty name, unlike the methods below,
        // which also test isEmpty.
        if (isTerminalContext()) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_list(getNameHead(name), cont);
        }
    }

    protected void pc_bind(CompositeName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        if (isTerminalContext()) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_bind(getNameHead(name), obj, attrs, cont);
        }
    }

    protected ResolveResult pc_resolveToClass(CompositeName name, Class contextType, Continuation cont) throws NamingException {
        // A terminal context still handles the empty name, which parses to an empty compound name
        // for the c_ method.
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_resolveToClass(getNameHead(name), contextType, cont);
        }
    }

    protected void pc_bind(CompositeName name, Object obj, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_bind(getNameHead(name), obj, cont);
        }
    }

    protected void pc_rebind(CompositeName name, Object obj, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_rebind(getNameHead(name), obj, cont);
        }
    }

    protected void pc_rebind(CompositeName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_rebind(getNameHead(name), obj, attrs, cont);
        }
    }

    protected void pc_unbind(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_unbind(getNameHead(name), cont);
        }
    }

    /**
     * Rename has no terminal check, and only the first component of each name reaches c_rename.
     */
    protected void pc_rename(CompositeName oldName, CompositeName newName, Continuation cont) throws NamingException {
        c_rename(getNameHead(oldName), getNameHead(newName), cont);
    }

    protected NamingEnumeration pc_listBindings(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext()) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_listBindings(getNameHead(name), cont);
        }
    }

    protected void pc_destroySubcontext(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_destroySubcontext(getNameHead(name), cont);
        }
    }

    protected Context pc_createSubcontext(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_createSubcontext(getNameHead(name), cont);
        }
    }

    protected DirContext pc_createSubcontext(CompositeName name, Attributes attrs, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_createSubcontext(getNameHead(name), attrs, cont);
        }
    }

    protected Attributes pc_getAttributes(CompositeName name, String[] attrIds, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_getAttributes(getNameHead(name), attrIds, cont);
        }
    }

    protected DirContext pc_getSchema(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_getSchema(getNameHead(name), cont);
        }
    }

    protected DirContext pc_getSchemaClassDefinition(CompositeName name, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_getSchemaClassDefinition(getNameHead(name), cont);
        }
    }

    protected void pc_modifyAttributes(CompositeName name, ModificationItem[] mods, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_modifyAttributes(getNameHead(name), mods, cont);
        }
    }

    protected void pc_modifyAttributes(CompositeName name, int op, Attributes attrs, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            c_modifyAttributes(getNameHead(name), op, attrs, cont);
        }
    }

    protected NamingEnumeration pc_search(CompositeName name, String filter, Object[] filterArgs, SearchControls controls, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_search(getNameHead(name), filter, filterArgs, controls, cont);
        }
    }

    protected NamingEnumeration pc_search(CompositeName name, Attributes attrs, String[] attrIds, Continuation cont) throws NamingException {
        if (isTerminalContext() && !isEmpty(name)) {
            throw (NamingException) cannotProceed(cont).fillInStackTrace();
        }
        else {
            return c_search(getNameHead(name), attrs, attrIds, cont);
        }
    }

    /**
     * The default c_ operations throw operationNotSupported for the name; subclasses override the
     * ones they support.
     */
    protected ResolveResult c_resolveToClass(CompoundName name, Class contextType, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected Object c_lookupLink(CompoundName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected NamingEnumeration c_listBindings(CompoundName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    /**
     * Forwards with null attributes, so a subclass that overrides only the four-argument form
     * handles both binds.
     */
    protected void c_bind(CompoundName name, Object obj, Continuation cont) throws NamingException {
        c_bind(name, obj, null, cont);
    }

    protected void c_bind(CompoundName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void c_rebind(CompoundName name, Object obj, Continuation cont) throws NamingException {
        c_rebind(name, obj, null, cont);
    }

    protected void c_rebind(CompoundName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void c_unbind(CompoundName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void c_rename(CompoundName oldName, CompoundName newName, Continuation cont) throws NamingException {
        throw operationNotSupported(oldName);
    }

    /**
     * Listing defaults to listing bindings, so one override serves both.
     */
    protected NamingEnumeration c_list(CompoundName name, Continuation cont) throws NamingException {
        return c_listBindings(name, cont);
    }

    protected void c_destroySubcontext(CompoundName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected Context c_createSubcontext(CompoundName name, Continuation cont) throws NamingException {
        // Forwards with null attributes, so overriding the DirContext form also covers plain
        // subcontext creation.
        return c_createSubcontext(name, null, cont);
    }

    protected DirContext c_createSubcontext(CompoundName name, Attributes attrs, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected Attributes c_getAttributes(CompoundName name, String[] attrIds, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected DirContext c_getSchema(CompoundName name, Continuation cont) throws NamingException {
        // Returns getDefaultSchema's context when there is one; otherwise the operation is
        // reported as unsupported.
        DirContext schema = getDefaultSchema();
        if (schema == null) {
            throw operationNotSupported(name);
        }
        return schema;
    }

    protected DirContext c_getSchemaClassDefinition(CompoundName name, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void c_modifyAttributes(CompoundName name, ModificationItem[] mods, Continuation cont) throws NamingException {
        throw operationNotSupported(name);
    }

    protected void c_modifyAttributes(CompoundName name, int mod_op, Attributes attrs, Continuation cont) throws NamingException {
        // makeModificationItems turns the op and attribute set into a ModificationItem array,
        // which the array form then handles.
        c_modifyAttributes(name, makeModificationItems(mod_op, attrs), cont);
    }

    protected NamingEnumeration c_search(CompoundName name, String filter, Object[] filterArgs, SearchControls controls, Continuation cont) throws NamingException {
        // Both search forms default to unifiedSearch, and the continuation is not passed on.
        return unifiedSearch(name, filter, filterArgs, controls);
    }

    protected NamingEnumeration c_search(CompoundName name, Attributes attrs, String[] attrIds, Continuation cont) throws NamingException {
        return unifiedSearch(name, attrs, attrIds);
    }

}
