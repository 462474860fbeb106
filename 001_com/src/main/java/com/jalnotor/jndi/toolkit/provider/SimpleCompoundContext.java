package com.jalnotor.jndi.toolkit.provider;

import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.spi.ResolveResult;

/**
 * Subclass of CompoundContext used for Simple CompoundContexts that
 * have parents contexts.  The main difference is that
 * the <code>getNameHead()</code> and <code>getNameTail()</code> for
 * this class take the first part and the rest of the name.
 * Otherwise, like <code>SingleLevelContext</code>, the methods
 * resolve results and pass the remainder of the call onto
 * the next <code>SimpleCompoundContext</code> in the hierarchy.
 * Renaming and resolving to a class are not supported.
 *
 *@see com.jalnotor.jndi.toolkit.provider.SingleLevelContext
 */

public abstract class SimpleCompoundContext extends CompoundContext {

    /**
     * Reference to the parent context, used to build the compound
     * name of this context
     */
    protected SimpleCompoundContext parentctx;

    /**
     * Builds the compound name of a child called nm. A root context has no compound name, so nm is
     * parsed with this context's parser. Otherwise nm is appended as one more component to this
     * context's name, so a parent named [a, b] gives a child named [a, b, c].
     */
    private CompoundName newCompoundName(String nm) throws NamingException {
	CompoundName _cn = getCompoundName();
	if (_cn == null) {
	    return (CompoundName) getNameParser("").parse(nm);
	}
	else {
	    // add() changes the name it is called on. Cloning first keeps this context's own compound
	    // name unchanged.
	    return (CompoundName) ((CompoundName) _cn.clone()).add(nm);
	}
    }

    /**
     * Returns a copy of this context's compound name, or an empty name for a root context.
     */
    private CompoundName baseCompoundName() throws NamingException {
	CompoundName _cn = getCompoundName();
	return _cn == null ? (CompoundName) getNameParser("").parse("")
	    : (CompoundName) _cn.clone();
    }

    /**
     * Creates a new instance of <code>SimpleCompoundContext</code>
     * with the given environment and parent <code>SimpleCompoundContext</code>.
     *@param env provider-specific environment dictionary
     *@param parent this context's parent <code>SimpleCompoundContext</code>
     *@param localName the local name of this context
     *@exception NamingException thrown either by the superclass
     *           or here if the compound name for this context
     *           cannot be properly recalculated
     */

    protected SimpleCompoundContext(Hashtable env, 
				    SimpleCompoundContext parent,
				    String localName)
	throws NamingException {
	// A null parent makes this a root with a null compound name. Otherwise the name comes from the
	// parent's name plus localName.
	super(env,
	      parent == null ? 
	      null : parent.newCompoundName(localName),
	      parent);
	parentctx = parent;
    }

    /**
     * Create a new instance of <code>SimpleCompoundContext</code>
     * with the environment, compound name, and parent context of
     * the original.
     *@param ctx a context to copy
     */ 
    public SimpleCompoundContext(SimpleCompoundContext ctx)
	throws NamingException {
	super(ctx);
	if (ctx.parentctx != null) {
	    // The copy gets its parent through copy() rather than reusing the original's reference. A
	    // copy of a root keeps a null parent.
	    parentctx = (SimpleCompoundContext) ctx.parentctx.copy();
	}
    }

    /**
     * Checks whether <code>name</code> is empty (null or has no components),
     * or, when this context has a null parent, consists of a single empty component.
     *@param name to check
     *@return true if <code>name</code> is considered empty for this context
     */

    protected boolean isEmpty(Name name)
    {
	// && binds tighter than ||. A single empty component counts as empty only in a root context;
	// under a parent, [""] is an ordinary one-part name.
	return(name == null || name.isEmpty() ||
	       parentctx == null && 
	       (name.size() == 1 && name.get(0).equals("")));
    }

    /**
     * Helper method to get the first component of the compound name argument.
     *@param n name to get head for
     *@return head of the name
     *@throws NamingException name cannot be extracted
     */

    protected FlatName getNameHead(CompoundName n) throws NamingException {
	// An empty name yields an empty FlatName, so one-part operations on an empty name reach the f_
	// method with an empty name.
	return n.isEmpty() ? new FlatName() : new FlatName(n.get(0));
    }

    /**
     * Helper method to get the rest of the compound name argument.
     *@param n name to get tail for
     *@return rest of name, or an empty name
     *@throws NamingException tail cannot be extracted
     */

    protected CompoundName getNameTail(CompoundName n)
	throws NamingException {
	// A name of size 0 or 1 yields a fresh empty name from this context's parser, so callers never
	// get null as the tail.
	return (n.size() > 1 ? (CompoundName) n.getSuffix(1) :
		(CompoundName) getNameParser("").parse(""));
    }

    /**
     * Always throws; no name is resolved to a class here.
     */
    protected ResolveResult c_resolveToClass(CompoundName name, Class theClass, Continuation cont)
	throws NamingException {
	throw operationNotSupported(name);
    }


    /**
     * Always throws, even when both names lie in this context.
     */
    protected void c_rename(CompoundName oldname, CompoundName newname, Continuation cont)
	throws NamingException {
	throw operationNotSupported(oldname);
    }

    /**
     * Looks up the name without following a final link, passing
     * multi part names on to the next <code>SimpleCompoundContext</code>.
     *@param name name to look up
     *@param cont continuation for the operation
     *@return the object
     */

    protected Object c_lookupLink(CompoundName name, Continuation cont)
	throws NamingException {
	// A name of size 0 or 1 is handled by this context. Only the head is looked up, and the final
	// link is not followed.
	if (name.size() < 2) { 		// one part name
	    FlatName nm = getNameHead(name);
	    Object obj = f_lookupLink(nm, cont);
	    return getObjectInstance(obj, nm);
	} else { 			// multi part name
	    final Name ln = name.getPrefix(1);
	    final CompoundName rest = getNameTail(name);
	    Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	    // Links are followed only for intermediate components. The last component is resolved by
	    // the next context without following its link.
	    obj = followLink(obj, ln);
	    final CompoundName cn = 
		baseCompoundName();
	    cn.addAll(ln);
	    
	    // Only another SimpleCompoundContext can take the rest of the name. Any other object fails
	    // with the whole original name.
	    if (obj instanceof SimpleCompoundContext) {
		return ((SimpleCompoundContext)obj).c_lookupLink(rest, cont);
	    }
	    else {
		throw operationNotSupported(name);
	    }
	}
    }

    protected NamingEnumeration c_list(CompoundName name, Continuation cont)
	throws NamingException {
	// Only an empty name is listed here. A one-part name such as [a] looks up a, and the child
	// then lists itself with the empty tail.
	if (isEmpty(name)) {
	    return f_list(cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);
	
	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_list(rest, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    /**
     * Names of size 0 or 1 bind in this context. Longer names resolve their first component and
     * pass the tail on; intermediate contexts must already exist.
     */
    protected void c_bind(CompoundName name, Object obj,
			  Attributes attrs, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_bind(getNameHead(name), obj, attrs, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object ctx = f_lookupLink(new FlatName(ln.get(0)), cont);
	ctx = followLink(ctx, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (ctx instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)ctx).c_bind(rest, obj, attrs, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected void c_bind(CompoundName name, Object obj, Continuation cont) 
	throws NamingException {
	if (name.size() < 2) {
	    f_bind(getNameHead(name), obj, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object ctx = f_lookupLink(new FlatName(ln.get(0)), cont);
	ctx = followLink(ctx, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (ctx instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)ctx).c_bind(rest, obj, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    /**
     * Same delegation as c_bind. Only the context holding the last component performs the rebind.
     */
    protected void c_rebind(final CompoundName name, Object obj, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_rebind(getNameHead(name), obj, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object ctx = f_lookupLink(new FlatName(ln.get(0)), cont);
	ctx = followLink(ctx, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (ctx instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)ctx).c_rebind(rest, obj, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected void c_rebind(CompoundName name, Object obj, Attributes attrs, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_rebind(getNameHead(name), obj, attrs, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object ctx = f_lookupLink(new FlatName(ln.get(0)), cont);
	ctx = followLink(ctx, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (ctx instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)ctx).c_rebind(rest, obj, attrs, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected void c_unbind(final CompoundName name, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_unbind(getNameHead(name), cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)obj).c_unbind(rest, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected NamingEnumeration c_listBindings(CompoundName name, Continuation cont)
	throws NamingException {
	// Like c_list, a one-part name is listed by the child it names, not by this context.
	if (isEmpty(name)) {
	    return f_listBindings(cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_listBindings(rest, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }
 
    /**
     * The subcontext is removed from the context that holds its last component, not from this one,
     * unless the name has fewer than two parts.
     */
    protected void c_destroySubcontext(final CompoundName name, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_destroySubcontext(getNameHead(name), cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)obj).c_destroySubcontext(rest, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    /**
     * Intermediate components must already resolve to SimpleCompoundContexts; only the last one is
     * created.
     */
    protected Context c_createSubcontext(final CompoundName name, Continuation cont) 
	throws NamingException {
	if (name.size() < 2) {
	    return f_createSubcontext(getNameHead(name), cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_createSubcontext(rest, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected DirContext c_createSubcontext(final CompoundName name, 
					    Attributes attrs, 
					    Continuation cont) 
	throws NamingException {
	if (name.size() < 2) {
	    return f_createSubcontext(getNameHead(name), attrs, cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_createSubcontext(rest, attrs, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    /**
     * attrIds is passed unchanged down the chain to the context holding the last component.
     */
    protected Attributes c_getAttributes(CompoundName name, String attrIds[], Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	  return f_getAttributes(getNameHead(name), attrIds, cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_getAttributes(rest, 
								attrIds, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected DirContext c_getSchema(final CompoundName name, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    return f_getSchema(getNameHead(name), cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_getSchema(rest, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected DirContext c_getSchemaClassDefinition(final CompoundName name, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    return f_getSchemaClassDefinition(getNameHead(name), cont);
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    return ((SimpleCompoundContext)obj).c_getSchemaClassDefinition(rest, cont);
	}
	else {
	    throw operationNotSupported(name);
	}
    }
   
    /**
     * Both c_modifyAttributes variants resolve intermediate components the same way as c_bind.
     */
    protected void c_modifyAttributes(final CompoundName name, final ModificationItem[] mods, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_modifyAttributes(getNameHead(name), mods, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)obj).c_modifyAttributes(rest, mods, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }

    protected void c_modifyAttributes(final CompoundName name, final int mod_op, final Attributes attrs, Continuation cont)
	throws NamingException {
	if (name.size() < 2) {
	    f_modifyAttributes(getNameHead(name), mod_op, attrs, cont);
	    return;
	}
	final Name ln = name.getPrefix(1);
	final CompoundName rest = getNameTail(name);
	Object obj = f_lookupLink(new FlatName(ln.get(0)), cont);
	obj = followLink(obj, ln);
	final CompoundName cn = baseCompoundName();
	cn.addAll(ln);

	if (obj instanceof SimpleCompoundContext) {
	    ((SimpleCompoundContext)obj).c_modifyAttributes(rest, mod_op, attrs, cont);
	    return;
	}
	else {
	    throw operationNotSupported(name);
	}
    }
}
