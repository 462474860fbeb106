/*
 * Lets a directory context that is reached through a URL string be used through the DirContext
 * interface. Each method that takes a Name turns it into a string with toString and calls the
 * String overload. Each String overload calls dircontext to get the target context, then forwards
 * the call with the name that the inherited name method returns for the same string. No state is
 * kept here beyond what the superclass keeps from the environment table and factory class name
 * given to the constructor.
 */
package com.jalnotor.jndi.url;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

public class URLDirContext extends URLContext implements DirContext {

    /**
     * The environment table and factory class name go to URLContext unchanged. Each factory in
     * this package passes the class name of the provider factory it wants behind the URL.
     */
    public URLDirContext (Hashtable hashTable,
			  String factoryName) throws NamingException {
        super(hashTable, factoryName);
    }

    /**
     * Throws NotContextException when the inherited lookup gives a context without directory
     * operations, so every DirContext call below fails the same way. A null from super.context is
     * not an instance of DirContext either, so it also ends in this exception.
     */
    protected DirContext dircontext(String hptt) throws NamingException {
	Context context = super.context(hptt);

	if (context instanceof DirContext) {
	    return (DirContext)context;
	} else {
	    throw new NotContextException();
	}
    }

    /**
     * Name overloads go through toString, so a compound or composite name is treated exactly like
     * its string form.
     */
    public void bind(Name name, Object obj, Attributes attributes)
	throws NamingException {
	this.bind(name.toString(), obj, attributes);
    }

    public void bind(String hptt, Object obj, Attributes attributes)
	throws NamingException {
	// The same string is handed to both dircontext and name: once to choose the target context and
	// once to get the name that the call uses inside it.
	dircontext(hptt).bind(name(hptt), obj, attributes);
    }

    public DirContext createSubcontext(Name name, Attributes attributes)
	throws NamingException {
	return createSubcontext(name.toString(), attributes);
    }

    public DirContext createSubcontext(String hptt, Attributes attributes)
	throws NamingException {
	return dircontext(hptt).createSubcontext(name(hptt), attributes);
    }

    public Attributes getAttributes(Name name)
	throws NamingException {
	return getAttributes(name.toString());
    }

    public Attributes getAttributes(String hptt)
	throws NamingException {
	return dircontext(hptt).getAttributes(name(hptt));
    }

    public Attributes getAttributes(Name name, String[] ids)
	throws NamingException {
	return getAttributes(name.toString(), ids);
    }

    public Attributes getAttributes(String hptt, String[] ids)
	throws NamingException {
	return dircontext(hptt).getAttributes(name(hptt), ids);
    }

    public DirContext getSchema(Name name)
	throws NamingException {
	return getSchema(name.toString());
    }

    public DirContext getSchema(String hptt)
	throws NamingException {
	return dircontext(hptt).getSchema(name(hptt));
    }

    public DirContext getSchemaClassDefinition(Name name)
	throws NamingException {
	return getSchemaClassDefinition(name.toString());
    }

    public DirContext getSchemaClassDefinition(String hptt)
	throws NamingException {
	return dircontext(hptt).getSchemaClassDefinition(name(hptt));
    }

    /**
     * modOp is forwarded as given; this class does not check its value, so the target context
     * decides what values it accepts.
     */
    public void modifyAttributes(Name name, int modOp, Attributes attributes)
	throws NamingException {
	modifyAttributes(name.toString(), modOp, attributes);
    }

    public void modifyAttributes(String hptt, int modOp, Attributes attributes)
	throws NamingException {
	dircontext(hptt).modifyAttributes(name(hptt), modOp, attributes);
    }

    public void modifyAttributes(Name name, ModificationItem[] items)
	throws NamingException {
	modifyAttributes(name.toString(), items);
    }

    public void modifyAttributes(String hptt, ModificationItem[] items)
	throws NamingException {
	dircontext(hptt).modifyAttributes(name(hptt), items);
    }

    public void rebind(Name name, Object obj, Attributes attributes)
	throws NamingException {
	rebind(name.toString(), obj, attributes);
    }

    public void rebind(String hptt, Object obj, Attributes attributes)
	throws NamingException {
	dircontext(hptt).rebind(name(hptt), obj, attributes);
    }

    public NamingEnumeration search(Name name, Attributes attributes)
	throws NamingException {
	return search(name.toString(), attributes);
    }

    public NamingEnumeration search(String hptt, Attributes attributes)
	throws NamingException {
	return dircontext(hptt).search(name(hptt), attributes);
    }

    public NamingEnumeration search(Name name, Attributes attributes, String[] ids)
	throws NamingException {
	return search(name.toString(), attributes, ids);
    }

    public NamingEnumeration search(String hptt, Attributes attributes, String[] ids)
	throws NamingException {
	return dircontext(hptt).search(name(hptt), attributes, ids);
    }

    public NamingEnumeration search(Name name, String query, SearchControls controls)
	throws NamingException {
	return search(name.toString(), query, controls);
    }

    public NamingEnumeration search(String hptt, String query, SearchControls controls)
	throws NamingException {
	return dircontext(hptt).search(name(hptt), query, controls);
    }

    public NamingEnumeration search(Name name,
				    String query,
				    Object[] args,
				    SearchControls controls)
	throws NamingException {
	return search(name.toString(), query, args, controls);
    }

    /**
     * The filter, its arguments and the search controls are forwarded as given; nothing here reads
     * or changes them.
     */
    public NamingEnumeration search(String hptt,
				    String query,
				    Object[] args,
				    SearchControls controls)
    throws NamingException {
	return dircontext(hptt).search(name(hptt), query, args, controls);
    }
}
