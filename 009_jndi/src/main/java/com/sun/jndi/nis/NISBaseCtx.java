/*
 * Abstract directory context over NIS/YP maps, built on the toolkit's ComponentDirContext. Each
 * operation first checks whether the name is empty, meaning this context itself. If so, it either
 * answers directly (attributes, parser, listings, searches) or throws
 * OperationNotSupportedException after recording the error in the Continuation. Otherwise it calls
 * c_lookup and, when that returns an object, passes the operation on to it with setContinue.
 * Subclasses supply the binding and name-class lists and the context's own name, and may override
 * getMyAttributes. The environment table is held by reference, created lazily and dropped on
 * close.
 */
package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.ComponentDirContext;
import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.dir.ContainmentFilter;
import com.sun.jndi.toolkit.dir.LazySearchEnumerationImpl;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Implements DirContext for bindings contained within NIS/YP maps.
 */
public abstract class NISBaseCtx extends ComponentDirContext {
    //
    // parser for base NIS naming context
    //
    static NameParser parser = new NISNameParser();

    //
    // naming context-specific environment properties
    //
    Hashtable environment;

    //
    // Context methods (except by lookup) and DirContext methods.
    // "All names passed to these methods are relative to the context
    // on which the operation is being performed."
    //

    public NISBaseCtx(Hashtable environment) {
	// The caller's table is kept as given, not copied, and may be null; addToEnvironment creates
	// one when needed.
	this.environment = environment;
    }

    public Object addToEnvironment(String propName, Object propVal)
	throws NamingException 
    {
	// Covers both a null table from the constructor and one cleared by close(), so put below
	// always has a table to write to.
	if (environment == null) {
	    environment = new Hashtable(5, 0.75f);
	}
	    
	// Returns the property's previous value, or null if it was unset, as Hashtable.put does; a
	// null name or value throws NullPointerException there.
	return environment.put(propName, propVal);
    }

    protected void c_bind(Name name, Object obj, Continuation cont)
	throws NamingException
    {
	// The empty name stands for this context, and binding onto it is rejected; setError records
	// this context and name so fillInException can set the resolved and remaining parts of the
	// thrown exception.
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	// For a non-empty name the object is not bound here: the name is resolved and setContinue
	// hands the bind to the resolved object; if c_lookup returns null, no continuation is set.
	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }

    protected void c_bind(Name name, Object obj, Attributes attrs,
	Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }
    
    protected Context c_createSubcontext(Name name, Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}
	
	Object answer = c_lookup(name, cont);
	
	if (answer != null)
	    cont.setContinue(answer, name, this);

	// Returns null whether or not a continuation was set; any created context comes from
	// continuing the operation on the resolved object.
	return null;
    }

    protected DirContext c_createSubcontext(Name name, Attributes attrs,
					    Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);
	
	if (answer != null)
	    cont.setContinue(answer, name, this);
	
	return null;
    }
    
    protected void c_destroySubcontext(Name name, Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}
	
	Object answer = c_lookup(name, cont);
	
	if (answer != null)
	    cont.setContinue(answer, name, this);
    }
    
    protected Attributes c_getAttributes(Name name, String[] attrIds,
	Continuation cont) 
	throws NamingException
    {
	// Like lookup, but need attributes, so clone them
	if (name.isEmpty()) {
	    // Marks the operation finished in this context, so no continuation is followed; the clone
	    // keeps callers from changing the set that getMyAttributes built.
	    cont.setSuccess();

	    // create and fill in implementation's attribute set
	    Attributes allAttrs = getMyAttributes(attrIds);

	    // protect attribute set (implementation's) from changes by user!
	    return (Attributes)allAttrs.clone();
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
	
	return null;
    }

    protected NameParser c_getNameParser(Name name, Continuation cont) 
	throws NamingException
    {
	// Like lookup, need to return our parser instead of doing a lookup
	if (name.isEmpty()) {
	    cont.setSuccess();
	    // Every caller gets the same static parser instance, shared across all NIS contexts.
	    return parser;
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
	
	return null;
    }

    protected DirContext c_getSchema(Name name, Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}

	return null;
    }

    protected DirContext c_getSchemaClassDefinition(Name name, 
						    Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}

	return null;
    }

    protected NamingEnumeration c_list(Name name, Continuation cont) 
	throws NamingException
    {
	// Like lookup, but need to do name-class list on target context
	if (name.isEmpty()) {
	    cont.setSuccess();
	    return getNameClassList();
	}

	// Unlike most operations here, setContinue is called even when c_lookup returns null.
	Object answer = c_lookup(name, cont);
	cont.setContinue(answer, name, this);
	return null;
    }
    
    protected NamingEnumeration c_listBindings(Name name, Continuation cont) 
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setSuccess();
	    // Passes true so the enumeration carries bound objects; the searches below pass false.
	    return getBindingList(true);
	}

	Object answer = c_lookup(name, cont);
	cont.setContinue(answer, name, this);
	return null;
    }
    
    protected Object c_lookupLink(Name name, Continuation cont) 
	throws NamingException
    {
	// Links are not treated specially: lookupLink resolves exactly like lookup.
	return c_lookup(name, cont);
    }
    
    protected void c_modifyAttributes(Name name, int mod_op, Attributes attrs,
	Continuation cont)
	throws NamingException 
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }
    
    protected void c_modifyAttributes(Name name, ModificationItem[] mods, 
	Continuation cont)
	throws NamingException 
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }

    protected void c_rebind(Name name, Object obj, Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }

    protected void c_rebind(Name name, Object obj, Attributes attrs,
	Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }

    protected void c_rename(Name name, Name newName, Continuation cont)
	throws NamingException 
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }

    protected NamingEnumeration c_search(Name name, String filterExpr, 
					 SearchControls cons,
					 Continuation cont) 
	throws NamingException
    {
	if (name.isEmpty()) {
	    // Check whether this object itself matches the search criteria
	    int scope;
	    // A default SearchControls has ONELEVEL_SCOPE, returns no objects and returns all
	    // attributes, so a null argument becomes a one-level search of this context's bindings.
	    if (cons == null)
		cons = new SearchControls();

	    scope = cons.getSearchScope();

	    switch(scope) {
	    case SearchControls.OBJECT_SCOPE:
		// Object scope tests only this context's own attributes; with the default getMyAttributes
		// that set is empty.
		SearchFilter filter = new SearchFilter(filterExpr);
		Attributes myAttrs = getMyAttributes(null);

		if (filter.check(myAttrs)) {
		    // The result names this context by getMyName, carries this context as its object only
		    // when the controls ask for objects, and keeps just the requested attributes.
		    SearchResult result = new SearchResult(getMyName(), 
		      cons.getReturningObjFlag() ? this : null, 
		      SearchFilter.selectAttributes(myAttrs, 
				       cons.getReturningAttributes()));
		    // A match gives a one-element enumeration, and no match gives an empty one, rather
		    // than null.
		    return new NISCtx.SearchEnumerationImpl(result);
		} else {
		    return new NISCtx.SearchEnumerationImpl();
                }
	    case SearchControls.ONELEVEL_SCOPE:
		SearchFilter filter0 = new SearchFilter(filterExpr);
		// Entries are filtered lazily as the caller iterates, not all at once here.
		NamingEnumeration bindings = getBindingList(false);
		return new LazySearchEnumerationImpl(bindings, filter0, cons, 
				   this, environment);
	    // Placing default before SUBTREE_SCOPE makes every unrecognised scope value fail the same
	    // way as a subtree search.
	    default:
	    case SearchControls.SUBTREE_SCOPE:
		cont.setError(this, name);
		throw cont.fillInException(new OperationNotSupportedException(
			"subtree searches not supported"));
	    }
	}
	
	Object answer = c_lookup(name, cont);
	
	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
	
	return null;
    }

    protected NamingEnumeration c_search(Name name, String filterExpr, 
					 Object[] filterArgs,
					 SearchControls cons, 
					 Continuation cont) 
	throws NamingException
    {
	// The arguments are substituted into the filter expression first, so both filter forms share
	// the scope handling above.
	return c_search(name, SearchFilter.format(filterExpr, filterArgs), 
			cons, cont);
    }

    protected NamingEnumeration c_search(Name name, Attributes matchAttrs, 
					 String[] attributesToReturn,
					 Continuation cont) 
	throws NamingException
    {
	// An attribute-match search always covers one level under this context. ContainmentFilter
	// keeps entries whose attributes contain matchAttrs, and the fresh controls leave
	// returning-objects at its default false.
	if (name.isEmpty()) {
	    SearchControls cons = new SearchControls();
	    cons.setReturningAttributes(attributesToReturn);
	    NamingEnumeration bindings = getBindingList(false);
	    return new LazySearchEnumerationImpl(bindings, 
	        new ContainmentFilter(matchAttrs), cons, this, environment);
	}
	
	Object answer = c_lookup(name, cont);
	
	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
	
	return null;
    }	

    protected void c_unbind(Name name, Continuation cont)
	throws NamingException
    {
	if (name.isEmpty()) {
	    cont.setError(this, name);
	    throw cont.fillInException(new OperationNotSupportedException());
	}

	Object answer = c_lookup(name, cont);

	if (answer != null) {
	    cont.setContinue(answer, name, this);
	}
    }
    
    //
    // subclass interface
    //
    protected abstract NamingEnumeration getBindingList(boolean getObjects)
	throws NamingException;

    protected abstract NamingEnumeration getNameClassList()
	throws NamingException;
    
    /**
     * gets attributes from overall naming context
     */
    protected Attributes getMyAttributes(String[] attrIds) 
	throws NamingException
    {
	// A fresh, empty set by default; overriding subclasses decide what the context itself exposes.
	return new BasicAttributes();
    }
    
    protected abstract String getMyName();

    // ----------------- Context interface methods ---------------------

    public void close() throws NamingException {
	// Only the reference is dropped; later getEnvironment returns null, and addToEnvironment
	// starts a new table.
	environment = null;
    }
    
    public Hashtable getEnvironment() throws NamingException {
	// Returns the live table, not a copy, so a caller's changes to it also change this context's
	// environment.
	return environment;
    }
    
    public Object removeFromEnvironment(String propName) 
	    throws NamingException {
	// A null table, from construction or after close(), has no entries, so there is nothing to
	// remove.
	if (environment == null) {
	    return null;
	}
	return environment.remove(propName);
    }
    
    // --------------- inner classes ------------------
    
    /**
     * Base for NIS enumerations; the Enumeration methods delegate to the
     * NamingEnumeration methods and swallow their NamingExceptions.
     */
    abstract static class NISEnum implements NamingEnumeration {
	public boolean hasMoreElements() {
	    try {
		// A NamingException raised while checking for more elements is reported as false, so a
		// failing enumeration simply ends for Enumeration callers.
		return hasMore();
	    } catch (NamingException e) {
		return false;
	    }
	}
	
	public Object nextElement () {
	    try {
		return next();
	    } catch (NamingException e) {
		// An error while fetching the next element yields null, which Enumeration callers cannot
		// tell apart from a null element.
		return null;
	    }
	}
	
	public abstract boolean hasMore() throws NamingException;

	public abstract Object next() throws NamingException;

	public abstract void close() throws NamingException;
    }    
}
